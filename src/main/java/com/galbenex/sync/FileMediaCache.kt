package com.galbenex.sync

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest

/**
 * The on-disk media cache. It keeps plain files under one directory, named by checksum plus
 * extension. Each file is written to a `.part` temp file first, then renamed.
 *
 * A write is refused unless [minFreeBytes] stay free on the volume after it.
 */
class FileMediaCache(
    private val dir: File,
    private val minFreeBytes: Long = MIN_FREE_BYTES,
) : MediaCache {

    override fun has(ref: MediaRef): Boolean {
        val f = File(dir, ref.cacheName)
        return f.isFile && f.length() == ref.size
    }

    override fun path(ref: MediaRef): String = File(dir, ref.cacheName).absolutePath

    override fun store(ref: MediaRef, write: (OutputStream) -> Unit): Boolean {
        dir.mkdirs()
        val target = File(dir, ref.cacheName)
        // Replacing a file that is already cached skips the free-space check.
        if (!target.isFile && dir.usableSpace < ref.size + minFreeBytes) return false

        val part = File(dir, ref.cacheName + PART)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest is computed over the bytes written to disk.
            part.outputStream().use { out ->
                val d = DigestOutputStream(out, digest)
                write(d)
                d.flush()
                out.fd.sync()
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            if (sha != ref.sha256 || part.length() != ref.size) {
                part.delete()
                return false
            }

            target.delete()
            if (!part.renameTo(target)) throw IllegalStateException("could not store media")
            return true
        } catch (e: Exception) {
            // A partial download is not kept.
            part.delete()
            throw e
        }
    }

    override fun prune(keep: Set<String>) {
        // The result of each delete is ignored.
        dir.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    }

    override fun fits(ref: MediaRef): Boolean {
        dir.mkdirs()
        return File(dir, ref.cacheName).isFile || dir.usableSpace >= ref.size + minFreeBytes
    }

    override fun freeBytes(): Long {
        dir.mkdirs()
        return dir.usableSpace
    }

    private companion object {
        /** Suffix of an in-flight download. */
        const val PART = ".part"
    }
}
