package com.galbenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Starts the screens when the device starts, so the kiosk comes up again without anyone
 * touching the tablet.
 *
 * Reacts to a normal boot, to the fast-boot broadcast some tablets send instead, and to the
 * replacement of this app's own package after an update.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * Runs on the main thread for every broadcast delivered here; it only builds and fires one
     * intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Any action outside STARTS returns here without starting the screens.
        if (intent.action !in STARTS) return
        Log.i("BootReceiver", "starting the screens after ${intent.action}")

        val launch = Intent(context, KioskModeActivity::class.java).apply {
            // from the context of a receiver — without it, the start does not happen at all.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // A failed start is only logged, so no exception escapes onReceive and there is no retry.
        runCatching { context.startActivity(launch) }
            .onFailure { Log.w("BootReceiver", "cannot start the screens: ${it.message}") }
    }

    private companion object {
        val STARTS = setOf(
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON", // some style of vendor fast-boot
            Intent.ACTION_MY_PACKAGE_REPLACED, // self-update — treated like a boot
        )
    }
}
