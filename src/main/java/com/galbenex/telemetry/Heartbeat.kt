package com.galbenex.telemetry

import android.app.ActivityManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.os.SystemClock
import com.galbenex.data.MediaHealth
import com.galbenex.location.LocationReporter
import com.galbenex.radio.BoxSound
import com.galbenex.radio.Radio
import com.galbenex.sync.SyncTransport
import com.galbenex.update.BoxPermissions
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds and sends the device heartbeat. All host/OS facts are best-effort:
 * a field we can't read is simply omitted rather than failing the whole beat.
 *
 * [payload] is the pure JSON-building core.
 */
object Heartbeat {

    /**
     * The link block. [wifiDbm] is dropped unless it lies within -127..0 dBm.
     * [appStartedAtS] and [bootedAtS] are epoch seconds; absent values are omitted.
     */
    fun linkPart(wifiDbm: Int?, appStartedAtS: Long?, bootedAtS: Long?): JsonObject =
        buildJsonObject {
            wifiDbm?.takeIf { it <= 0 && it >= -127 }?.let { put("wifiDbm", it) }
            appStartedAtS?.let { put("appStartedAt", it) }
            bootedAtS?.let { put("bootedAt", it) }
        }

    /**
     * Current Wi-Fi RSSI in dBm, or null unless we're actually on Wi-Fi with a
     * readable signal.
     */
    fun wifiDbm(context: Context): Int? = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // This `return` leaves wifiDbm itself with null, because runCatching is inline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        // Int.MIN_VALUE marks an unspecified signal strength, which is reported as null rather
        // than sent.
        caps.signalStrength.takeIf { it != Int.MIN_VALUE }
    }.getOrNull()

    /** Epoch seconds of when this process started (now - process age). */
    fun appStartedAtS(nowMs: Long = System.currentTimeMillis()): Long? = runCatching {
        // Process age is subtracted from wall time. With now at 10_000_000 ms and age at 4_000 ms,
        // this gives 9_996 s. Any failure gives null.
        val processAgeMs = SystemClock.elapsedRealtime() -
            android.os.Process.getStartElapsedRealtime()
        (nowMs - processAgeMs) / 1000
    }.getOrNull()

    /** Epoch seconds of boot (now - uptime). */
    fun bootedAtS(nowMs: Long = System.currentTimeMillis()): Long? = runCatching {
        // elapsedRealtime counts time since boot, including deep sleep. With now at 10_000_000 ms
        // and uptime at 3_000_000 ms, boot is 7_000 s.
        val uptimeMs = SystemClock.elapsedRealtime()
        (nowMs - uptimeMs) / 1000
    }.getOrNull()

    /**
     * Pure JSON payload for the heartbeat endpoint.
     * Built via the kotlinx.serialization DSL rather than hand-rolled string
     * concat, so every field is a typed JSON value (no manual quoting/escaping
     * to get wrong). Null fields are omitted; an empty [link] block is omitted too.
     */
    fun payload(
        appVersion: String? = null,
        freeStorageMb: Long? = null,
        ramUsedMb: Long? = null,
        playlistHash: String? = null,
        networkType: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        accuracyM: Long? = null,
        screenState: String = "on",
        radio: JsonObject? = null,
        // Nullable = "couldn't read it". [channel] rides along because
        // self-updates is channel-gated.
        box: BoxPermissions.State? = null,
        channel: String? = null,
        installer: String? = null,
        media: JsonObject? = null,
        link: JsonObject? = null,
    ): String = buildJsonObject {
        appVersion?.let { put("appVersion", it) }
        freeStorageMb?.let { put("freeStorageMb", it) }
        ramUsedMb?.let { put("ramUsedMb", it) }
        playlistHash?.let { put("playlistHash", it) }
        networkType?.let { put("networkType", it) }
        // Coordinates are sent only as a pair, so a lone lat or lng is dropped.
        if (lat != null && lng != null) {
            put("lat", lat)
            put("lng", lng)
        }
        accuracyM?.let { put("accuracyM", it) }
        // Any value other than "off" is sent as "on", so only on/off reach the wire.
        put("screenState", if (screenState == "off") "off" else "on")
        radio?.let { put("radio", it) }
        if (box != null) {
            // With no channel, the self-update permission set for "direct" is used to work out
            // what is missing.
            val missing = BoxPermissions.missing(box, BoxPermissions.selfUpdates(channel ?: "direct"))
            put("box", buildJsonObject {
                put("managed", box.managed)
                put("missing", JsonArray(missing.map { JsonPrimitive(it) }))
            })
        }
        channel?.let { put("channel", it) }
        // The installer is capped at 100 characters.
        installer?.let { put("installer", it.take(100)) }
        media?.let { put("media", it) }
        // The link block is left out when it is empty, e.g. when wifi, app start and boot all came
        // back null.
        link?.takeIf { it.isNotEmpty() }?.let { put("link", it) }
    }.toString()

    /** Device free space on the app's files partition, in MB. */
    fun freeStorageMb(filesDir: File): Long? = runCatching {
        // These are decimal MB, so 2_500_000_000 free bytes is reported as 2500.
        StatFs(filesDir.path).availableBytes / 1_000_000
    }.getOrNull()

    /** Total minus available RAM, in MB. */
    fun ramUsedMb(context: Context): Long? = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        (mi.totalMem - mi.availMem) / 1_000_000
    }.getOrNull()

    /** ethernet | wifi | cellular | other, offline without an active network, or null if we can't tell. */
    fun networkType(context: Context): String? = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // No active network, or no capabilities for it, returns "offline" from networkType. An
        // exception gives null instead.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "offline"
        when {
            // Ethernet is checked first, so a network with both ethernet and wifi transports
            // reports "ethernet".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }.getOrNull()

    /**
     * No fix without permission. Each provider's read is caught on its own, so one failing
     * provider doesn't hide the others.
     */
    private fun lastFix(context: Context): Location? {
        if (!LocationReporter.hasPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Newest of the cached fixes; never requests a fresh one.
        return listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /** Sound state of the music stream; [BoxSound.OK] if it can't be read. */
    fun boxSound(context: Context): BoxSound = runCatching {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val stream = AudioManager.STREAM_MUSIC
        Radio.boxSound(am.isStreamMute(stream), am.getStreamVolume(stream), am.getStreamMaxVolume(stream))
    }.getOrDefault(BoxSound.OK)

    /**
     * Gathers the best-effort facts, snapshots the box sound, and posts the
     * heartbeat. [screenOn] defaults to true.
     */
    fun send(
        context: Context,
        transport: SyncTransport,
        baseUrl: String,
        deviceId: String,
        token: String,
        playlistHash: String?,
        screenOn: Boolean = true,
    ): String {
        // Any failure reading location just leaves lat, lng and accuracy out of the beat.
        val fix = runCatching { lastFix(context) }.getOrNull()
        // Snapshot the sound onto Radio before its heartbeat part is read.
        Radio.setBoxSound(boxSound(context))
        val screen = if (screenOn) "on" else "off" // wire vocabulary: on/off only
        val channel = "direct"
        return transport.postHeartbeat(
            baseUrl, deviceId, token,
            payload(
                appVersion = "1.24-demo",
                freeStorageMb = freeStorageMb(context.filesDir),
                ramUsedMb = ramUsedMb(context),
                playlistHash = playlistHash,
                networkType = networkType(context),
                lat = fix?.latitude,
                lng = fix?.longitude,
                accuracyM = fix?.takeIf { it.hasAccuracy() }?.accuracy?.toLong(),
                screenState = screen,
                radio = Radio.heartbeatPart(),
                box = runCatching { BoxPermissions.read(context) }.getOrNull(),
                channel = channel,
                installer = BoxPermissions.installer(context),
                media = MediaHealth.heartbeatPart(),
                link = linkPart(wifiDbm(context), appStartedAtS(), bootedAtS()),
            ),
        ).orEmpty() // no reply body reads as a reply without radio or urgent parts
    }
}
