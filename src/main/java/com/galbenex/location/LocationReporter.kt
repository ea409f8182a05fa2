/*
 * Asks for coarse location permission from an activity and, once the device has a sync identity,
 * sends one location hint to the sync server on a background thread. attach builds the preferences
 * store and HTTP transport, registers a permission launcher, then either reports at once or asks
 * for permission. report checks permission and the geoReported flag again, then takes the freshest
 * cached fix or falls back to a single network request. It posts a JSON payload and only then sets
 * the flag, so later calls return early.
 */
package com.galbenex.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.HttpSyncTransport
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncTransport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One-shot, consent-gated coarse location report.
 *
 * Reporting happens at most once, guarded by `geoReported`, and only after
 * the device has a sync identity.
 */
object LocationReporter {

    fun attach(activity: ComponentActivity) {
        val app = activity.applicationContext
        val store = PrefsSyncStore(app)
        if (store.identity() == null) return
        val transport = HttpSyncTransport(DeviceKey::sign)
        // Registering an activity-result launcher after the activity has started throws, so attach
        // must run early in the activity's lifecycle. The callback ignores the grant result and
        // fires on denial too.
        val launcher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { _ -> reportInBackground(activity.applicationContext, store, transport) }
        if (hasPermission(activity)) {
            reportInBackground(activity.applicationContext, store, transport)
        } else {
            launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    fun hasPermission(context: Context): Boolean =
        ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    private fun reportInBackground(context: Context, store: PrefsSyncStore, transport: SyncTransport) {
        // runCatching swallows every failure, including a failed post. The thread then ends
        // silently and markGeoReported is never reached, so a later attach tries again.
        thread(name = "geo-report") { runCatching { report(context, store, transport) } }
    }

    @Throws(InterruptedException::class)
    fun report(context: Context, store: PrefsSyncStore, transport: SyncTransport) {
        // Checked again here because the permission callback also runs when the user denies.
        if (!hasPermission(context) || store.geoReported()) return
        val id = store.identity() ?: return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fix = lastKnown(manager) ?: requestSingle(manager) ?: return
        // Accuracy is cut toward zero, so a 12.9 m accuracy is sent as 12.
        transport.postGeoHint(
            id.baseUrl, id.deviceId, id.token,
            payloadJson(
                lat = fix.latitude,
                lng = fix.longitude,
                accuracyM = if (fix.hasAccuracy()) fix.accuracy.toInt() else null,
                networkType = networkType(context),
                appVersion = "1.24-demo",
            ),
        )
        // Reached only if postGeoHint returned without throwing.
        store.markGeoReported()
    }

    /**
     * Of the cached fixes from the network, GPS and passive providers, the one with the latest
     * time wins. A provider that throws or has no fix is dropped, and with none left the result is
     * null. For example, a network fix at time 1000 and a GPS fix at 2000 give the GPS fix.
     */
    @Suppress("MissingPermission") // guarded by hasPermission() in report()
    private fun lastKnown(manager: LocationManager): Location? =
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }

    @Suppress("MissingPermission")
    private fun requestSingle(manager: LocationManager): Location? {
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return null
        var result: Location? = null
        val latch = CountDownLatch(1)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Written on the main thread and read by the waiting thread; countDown happening
                // before await returns makes the write visible.
                result = location
                latch.countDown()
                manager.removeUpdates(this)
            }
        }
        // This thread has no Looper, so the fix is delivered on the main one. A failed request is
        // ignored; the wait then runs its full 20 s and returns null.
        runCatching { manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper()) }
        // Wait up to 20 s for a fix, then give up.
        latch.await(20, TimeUnit.SECONDS)
        // Needed when no fix arrived in time, since the listener would otherwise stay registered.
        runCatching { manager.removeUpdates(listener) }
        return result
    }

    fun networkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, yields "none".
        val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        // Checks run in order, so a network with both Wi-Fi and cellular transports reports
        // "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * The geo hint body. A missing accuracy is omitted rather than serialized
     * as null.
     */
    fun payloadJson(
        lat: Double,
        lng: Double,
        accuracyM: Int?,
        networkType: String,
        appVersion: String,
    ): String = buildJsonObject {
        put("lat", lat)
        put("lng", lng)
        if (accuracyM != null) put("accuracyM", accuracyM)
        put("networkType", networkType)
        put("appVersion", appVersion)
    }.toString()
}
