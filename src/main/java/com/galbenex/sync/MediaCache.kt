package com.galbenex.sync

import java.io.OutputStream

/**
 * Free space that must remain after any media write.
 */
const val MIN_FREE_BYTES = 200_000_000L

/**
 * The local media cache. It is keyed by checksum, and each file is verified before use.
 */
interface MediaCache {

    /** Whether [ref] is present on disk AND complete. A file of the wrong size is not present. */
    fun has(ref: MediaRef): Boolean

    /** Where playback should read [ref] from. Only meaningful once [has] is true. */
    fun path(ref: MediaRef): String

    /**
     * Streams one asset to disk through the [write] sink. Size and checksum are checked before
     * the file counts as present. Returns false when the asset does not fit or fails verification.
     */
    fun store(ref: MediaRef, write: (OutputStream) -> Unit): Boolean

    /** Keeps the names in [keep] and evicts everything else. */
    fun prune(keep: Set<String>)

    /** Whether [ref] can be stored right now. */
    fun fits(ref: MediaRef): Boolean = true

    /** Free bytes on the cache volume. */
    fun freeBytes(): Long = Long.MAX_VALUE
}
