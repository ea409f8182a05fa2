/*
 * Reads whether the app is device owner, may draw overlays and may request package installs, and
 * reports which user-granted permissions are still missing. read gathers a State from the system,
 * and missing turns it into a list of OVERLAY and INSTALLS tags.
 */
package com.galbenex.update

import android.content.Context
import android.os.Build
import android.provider.Settings

object BoxPermissions {

    const val INSTALLS = "installs"
    const val OVERLAY = "overlay"
    const val PLAY_STORE = "com.android.vending"

    const val STORE_RETURN_MS = 180_000L

    data class State(
        val managed: Boolean,
        val overlay: Boolean,
        val installs: Boolean,
    )

    // A device-owner (managed) box needs no user-granted permissions.
    fun missing(s: State, selfUpdates: Boolean = true): List<String> =
        if (s.managed) emptyList() else buildList {
            if (!s.overlay) add(OVERLAY)
            /**
             * The install grant is checked only when selfUpdates is true; otherwise a missing
             * install grant is not listed.
             */
            if (selfUpdates && !s.installs) add(INSTALLS)
        }

    fun storeUri(packageName: String): String = "market://details?id=$packageName"

    fun selfUpdates(channel: String): Boolean = channel != "play"

    /**
     * Any failure in the lookup returns null, so null covers both an unknown installer and a
     * failed query.
     */
    fun installer(context: Context): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        else
            @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
    } catch (_: Throwable) { null }

    fun read(context: Context): State = State(
        managed = OtaInstaller.isDeviceOwner(context),
        overlay = try { Settings.canDrawOverlays(context) } catch (_: Throwable) { false },
        installs = try { context.packageManager.canRequestPackageInstalls() } catch (_: Throwable) { false },
    )
}
