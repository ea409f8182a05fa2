/*
 * Downloads an APK over HTTPS, checks it against an expected SHA-256, and installs it through a
 * PackageInstaller session. download writes to dest and deletes the file on a hash mismatch.
 * install streams the file into a session, commits it, and has the outcome broadcast to
 * OtaResultReceiver. canInstall and isDeviceOwner report whether installing is allowed, either by
 * the install grant or by device ownership.
 */
package com.galbenex.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object OtaInstaller {

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(file: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        // Reads the whole file into memory and writes each byte as two lowercase hex digits,
        // giving 64 characters.
        return d.digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(url: String, expectedSha256: String, dest: File, timeoutMs: Int = 30_000) {
        // Rejects any non-https URL before a connection is opened, throwing
        // IllegalArgumentException.
        require(url.startsWith("https://")) { "OTA url must be https" }
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "GET"
            c.connectTimeout = timeoutMs
            c.readTimeout = 300_000
            c.setRequestProperty("User-Agent", "GalbeNex-ota/1.0")
            // Any final status other than 200 throws before dest is opened.
            if (c.responseCode != 200) throw IOException("OTA download HTTP ${c.responseCode}")
            c.inputStream.use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
        } finally { c.disconnect() }
        val got = sha256Hex(dest)
        // The hex strings are compared ignoring case; on a mismatch the downloaded file is deleted
        // before throwing.
        if (!got.equals(expectedSha256, ignoreCase = true)) {
            dest.delete()
            throw IOException("OTA hash mismatch: expected $expectedSha256 got $got")
        }
    }

    @Throws(IOException::class)
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("pkg.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // The session id is the request code, so each session gets its own PendingIntent;
                // FLAG_MUTABLE lets the installer add the status extras.
                val pending = PendingIntent.getBroadcast(
                    context, sessionId,
                    Intent(context, OtaResultReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // A session that failed before its commit is dropped with what it staged.
            installer.abandonSession(sessionId)
            throw e
        }
    }

    fun canInstall(context: Context): Boolean {
        val pm = context.packageManager
        return pm.canRequestPackageInstalls() || isDeviceOwner(context)
    }

    fun isDeviceOwner(context: Context): Boolean = try {
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(context.packageName)
    } catch (_: Throwable) { false }
}
