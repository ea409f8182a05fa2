package com.galbenex.widgets

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galbenex.data.HttpFetcher
import com.galbenex.model.ScreenType
import com.galbenex.model.VenueConfig
import com.galbenex.model.WidgetEntry
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.DeviceRequestAuth
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Client for the pairing server's widgets endpoint. Fetches on an interval,
 * caches the last good answer per tenant so it keeps running offline, and
 * logs failures instead of throwing them.
 */
object WidgetFeed {
    private const val TAG = "WidgetFeed"
    const val REFRESH_MS = 30 * 60 * 1000L
    const val RETRY_MS = 5 * 60 * 1000L
    private const val TIMEOUT_MS = 30_000
    private const val PREFS = "widget_feed"

    /**
     * Extra server fields do not make parse return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class Response(
        val serverTime: Long? = null,
        val widgets: Map<String, WidgetEntry> = emptyMap(),
        val off: List<String> = emptyList(),
    )

    /** One validated answer from the pairing server. */
    data class Answer(val widgets: Map<String, WidgetEntry>, val off: Set<String>)

    /** Whether anything enabled in the playlist actually shows widgets. */
    fun needed(config: VenueConfig): Boolean =
        config.playlist.any { it.enabled && (it.type == ScreenType.WIDGETS && it.widgets.isNotEmpty() || it.enabledWidgets.isNotEmpty()) }

    /** Parses a widgets answer; anything malformed is dropped, never thrown —
     *  unknown widget ids simply pass through untouched. */
    fun parse(body: String): Answer? = runCatching {
        val response = json.decodeFromString<Response>(body)
        Answer(widgets = response.widgets, off = response.off.toSet())
    }.getOrNull()

    /**
     * The pure never-overwrite-fresh-with-stale rule. Per widget id:
     *  - the newer [WidgetEntry.fetchedAt] wins — compared as instants, not
     *    strings, so offsets cannot scramble the order;
     *  - on equal timestamps a stale incoming entry does not replace a fresh
     *    one;
     *  - a null-data entry never replaces anything;
     *  - ids flipped off upstream are dropped from the result.
     *
     * [published] is empty until something has been shown, so the very first
     * answer — even a stale one — is always displayed: something beats nothing.
     */
    fun merge(
        published: Map<String, WidgetEntry>,
        fetched: Map<String, WidgetEntry>,
        off: Set<String> = emptySet(),
    ): Map<String, WidgetEntry> {
        // Off ids are removed from both sides first, so a widget switched off upstream disappears
        // even if it is currently shown. The recursive call passes an empty off set, so it
        // recurses only once.
        if (off.isNotEmpty()) return merge(published - off, fetched - off)
        // Returns the published map itself, so an empty answer never clears the screen.
        if (fetched.isEmpty()) return published
        // Keeps published ids in their order, followed by ids that are new in this answer.
        val result = LinkedHashMap<String, WidgetEntry>()
        for (id in (published.keys + fetched.keys)) {
            val p = published[id]
            val f = fetched[id]
            result[id] = when {
                // Nothing to lose yet — a stale first answer is still something.
                p == null -> f!!
                f == null || f.data == null -> p
                else -> {
                    val pa = p.at()
                    val fa = f.at()
                    // If either fetchedAt is missing or unparsable, the incoming entry wins.
                    when {
                        // Older than what is on screen: not better.
                        pa != null && fa != null && fa < pa -> p
                        // Same moment: a stale answer does not replace a fresh one.
                        pa != null && fa != null && fa == pa && f.stale && !p.stale -> p
                        else -> f
                    }
                }
            }
        }
        return result
    }

    // fetchedAt as epoch millis; null when missing or not a valid instant.
    private fun WidgetEntry.at(): Long? =
        fetchedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /** Shows the cached answer, then polls the pairing server forever. */
    suspend fun poll(
        context: Context,
        config: VenueConfig,
        identity: () -> SyncIdentity?,
        auth: DeviceRequestAuth,
        onWidgets: (Answer) -> Unit,
    ) {
        // When no widget is needed, this returns before painting the cache or polling.
        if (!needed(config)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The key is read once at start. With no identity yet, nothing cached is painted, and one
        // tenant's body is never shown for another.
        val bodyKey = identity()?.let { "body_${it.tenantId}" }
        // Paint from the last successful body before the network is available.
        var lastBody = bodyKey?.let { prefs.getString(it, null) }
            ?.also { parse(it)?.let(onWidgets) }

        while (true) {
            val id = identity()
            // Waits REFRESH_MS after a good answer, RETRY_MS otherwise.
            var success = false
            if (id != null) {
                try {
                    val body = withContext(Dispatchers.IO) {
                        HttpFetcher.get(url(id), TIMEOUT_MS, auth)
                    }
                    val answer = parse(body)
                    if (answer != null) {
                        // Compares raw bodies, so an unchanged answer, including one matching the
                        // cache, is not logged again.
                        if (body != lastBody) logAnswer(answer)
                        lastBody = body
                        prefs.edit().putString("body_${id.tenantId}", body).apply()
                        onWidgets(answer)
                        success = true
                    } else {
                        // Only the length is logged, never the body.
                        Log.w(TAG, "Unrecognized widgets answer, length=${body.length}")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Widgets fetch failed: ${e.message}")
                }
            }
            // With no identity, this also waits RETRY_MS (5 min) before retrying; REFRESH_MS is 30
            // min.
            delay(if (success) REFRESH_MS else RETRY_MS)
        }
    }

    /** Logs an answer that differs from the last one. */
    private fun logAnswer(answer: Answer) {
        val widgets = answer.widgets.entries.joinToString { (id, entry) ->
            "$id(${entry.fetchedAt}${if (entry.stale) ",stale" else ""})"
        }
        val off = if (answer.off.isEmpty()) "" else "; off: ${answer.off.joinToString()}"
        Log.i(TAG, "Widgets from CMS: $widgets$off")
    }

    /** GET on the device's base URL:
     *  `{baseUrl}/api/v1/devices/{deviceId}/widgets`. */
    fun url(id: SyncIdentity): String =
        "${id.baseUrl.trimEnd('/')}/api/v1/devices/${id.deviceId}/widgets"
}

/**
 * The published widgets merged with the feed polled under the signed device identity; polling
 * restarts when the config changes.
 */
@Composable
fun rememberWidgets(config: VenueConfig): Map<String, WidgetEntry> {
    val context = LocalContext.current
    val store = remember { PrefsSyncStore(context.applicationContext) }
    val auth = remember { DeviceRequestAuth(store::identity, DeviceKey::sign) }
    // Keyed on config so a new config starts empty instead of showing the old feed.
    var fetched by remember(config) { mutableStateOf(WidgetFeed.Answer(emptyMap(), emptySet())) }
    LaunchedEffect(config) {
        WidgetFeed.poll(context.applicationContext, config, store::identity, auth) { fetched = it }
    }
    val published = config.global.widgets
    return remember(published, fetched) { WidgetFeed.merge(published, fetched.widgets, fetched.off) }
}
