/*
 * Receives the outcome broadcast of a PackageInstaller session and logs it. When the installer
 * needs the user's consent, it starts the confirmation activity carried in the intent.
 */
package com.galbenex.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class OtaResultReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // Int.MIN_VALUE marks a missing status, which falls to the else branch and is logged as a
        // warning.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed getParcelableExtra is used; older versions use the
                // deprecated form suppressed above.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    Log.w("OtaInstaller", "APK install needs confirmation, but no confirm screen was given")
                } else {
                    Log.i("OtaInstaller", "APK install waits for confirmation on the screen")
                    // NEW_TASK is needed because a receiver context has no activity task to start
                    // into.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(confirm) }
                    catch (t: Throwable) { Log.w("OtaInstaller", "cannot show the install confirmation: ${t.message}") }
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Log.i("OtaInstaller", "APK install committed")
            else ->
                Log.w("OtaInstaller", "APK install status=$status ${msg.orEmpty()}")
        }
    }
}
