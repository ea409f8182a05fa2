package com.galbenex.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.galbenex.BuildConfig
import com.galbenex.telemetry.Heartbeat
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Collects the panel's device facts on the IO dispatcher. */
suspend fun loadDeviceFacts(context: Context): DeviceFacts =
    withContext(Dispatchers.IO) { collectFacts(context) }

/**
 * Reads the device facts; blocking, so [loadDeviceFacts] runs it off the main thread.
 * The IP is the first IPv4 address of an interface that is up and not loopback, or null.
 */
@SuppressLint("HardwareIds")
fun collectFacts(context: Context): DeviceFacts = DeviceFacts(
    model = "${Build.MANUFACTURER} ${Build.MODEL}",
    android = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
    hardwareId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
    ip = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull(),
    version = BuildConfig.VERSION_NAME,
    freeMb = Heartbeat.freeStorageMb(context.filesDir),
)
