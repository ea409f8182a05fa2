package com.galbenex.data

import android.util.Log
import com.galbenex.adapters.AdapterRegistry
import com.galbenex.adapters.SourceDecoder
import com.galbenex.model.DataMode
import com.galbenex.model.SensorSourceType
import com.galbenex.model.SourceConfig
import com.galbenex.model.VenueConfig
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.sync.DeviceRequestAuth
import com.galbenex.sync.SyncIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Runs the phone's direct LAN feeds: one coroutine per HTTP source and one broker
 * session per MQTT source, all launched from a single [coroutineScope], so cancelling
 * the scope tears every connection down. Successful payloads go to [onReading] keyed
 * by zone + source.
 *
 * Per-source faults (timeouts, auth, unsupported adapters, unparsable payloads — on
 * both HTTP and MQTT) are isolated: they log, report to the optional
 * [SourceHealthTracker], wait for the next poll or reconnect and retry, so they never
 * take the loop down.
 */
object LanSources {
    private const val TAG = "LanSources"
    private const val HTTP_TIMEOUT_MS = 5_000

    /** True unless the venue is globally in demo mode or every zone is a demo zone. */
    private fun active(config: VenueConfig): Boolean =
        !ZoneValueResolver.isDemoGlobal(config.global) &&
            config.zones.filterValues { it.dataMode != DataMode.DEMO }.isNotEmpty()

    /**
     * True when [config] is active and has at least one non-demo zone with an HTTP or
     * MQTT source that references a credential — the only case where secrets matter.
     */
    fun needsSecrets(config: VenueConfig): Boolean {
        if (!active(config)) {
            return false
        }
        return config.zones.values.any { zone ->
            zone.dataMode != DataMode.DEMO && zone.sources.any { source ->
                when (source.transport) {
                    SensorSourceType.HTTP -> source.http?.credentialRef != null
                    SensorSourceType.MQTT -> source.mqtt?.credentialRef != null
                    SensorSourceType.CMS -> false
                }
            }
        }
    }

    /** Key for a source within a zone. */
    fun key(zoneId: String, sourceId: String): String = "$zoneId/$sourceId"

    /**
     * Polls/subscribes every supported LAN source in [config] until cancelled.
     * [secrets] is read lazily per request, so rotated credentials take effect on the
     * next poll / reconnect without restarting the loops.
     */
    suspend fun run(
        config: VenueConfig,
        secrets: () -> Map<String, SourceSecret>,
        health: SourceHealthTracker? = null,
        onReading: (zoneId: String, sourceId: String, reading: LiveSensor) -> Unit,
    ) {
        if (!active(config)) {
            return
        }
        // This suspends until cancelled, because every launched source loop runs forever. If no loop
        // was launched, it returns at once, or once an unsupported adapter's second report is made.
        coroutineScope {
            for ((zoneId, zone) in config.zones) {
                if (zone.dataMode == DataMode.DEMO) {
                    continue
                }
                for (source in zone.sources) {
                    // The decoder is resolved once per source. An unsupported adapter is never
                    // retried; its failure is fed again once the debounce has passed, so the
                    // tracker reports it a single time.
                    val decoder = AdapterRegistry.decoder(source.adapter)
                    if (decoder == null) {
                        Log.w(TAG, "Zone $zoneId source ${source.id}: unsupported adapter '${source.adapter}'")
                        health?.failure(zoneId, source.transport, "unsupported adapter", source.id)
                        health?.let { h ->
                            launch { delay(h.debounceMs); h.failure(zoneId, source.transport, "unsupported adapter", source.id) }
                        }
                        continue
                    }
                    when (source.transport) {
                        SensorSourceType.HTTP -> {
                            // An HTTP source with no http block is skipped without a health
                            // report.
                            val http = source.http ?: continue
                            launch {
                                pollHttp(zoneId, source, http.url, http.pollSeconds, http.credentialRef, decoder, secrets, health, onReading)
                            }
                        }
                        SensorSourceType.MQTT -> {
                            source.mqtt ?: continue
                            launch { subscribeMqtt(zoneId, source, decoder, secrets, health, onReading) }
                        }
                        // CMS sources are not fed from here.
                        SensorSourceType.CMS -> Unit
                    }
                }
            }
        }
    }

    private suspend fun pollHttp(
        zoneId: String,
        source: SourceConfig,
        url: String,
        pollSeconds: Int,
        credentialRef: String?,
        decoder: SourceDecoder,
        secrets: () -> Map<String, SourceSecret>,
        health: SourceHealthTracker?,
        onReading: (String, String, LiveSensor) -> Unit,
    ) {
        // The poll interval is clamped to 5..3600 seconds, so 2 becomes 5,000 ms and 7200 becomes
        // 3,600,000 ms.
        val pollMs = pollSeconds.coerceIn(5, 3600) * 1_000L
        var last: LiveSensor? = null
        while (true) {
            try {
                // secrets() is read on every poll. A reference missing from the map sends the
                // request without auth headers.
                val headers = credentialRef?.let { secrets()[it]?.httpHeaders() } ?: emptyMap()
                val body = withContext(Dispatchers.IO) { HttpFetcher.get(url, HTTP_TIMEOUT_MS, null, headers) }
                val reading = decoder.decode(body, source, System.currentTimeMillis())
                if (reading != null) {
                    // last only advances on a decoded reading, so an unrecognized payload leaves
                    // the merge base unchanged.
                    last = merge(decoder, last, reading).also { onReading(zoneId, source.id, it) }
                    report(health, zoneId, source, last)
                } else {
                    Log.w(TAG, "Unrecognized payload for $zoneId/${source.id} from $url")
                    health?.failure(zoneId, SensorSourceType.HTTP, "unrecognized payload", source.id)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "HTTP source for $zoneId/${source.id} failed: ${error.message}")
                health?.failure(zoneId, SensorSourceType.HTTP, SourceHealthTracker.reasonOf(error), source.id)
            }
            // The wait is the same after success or failure, so HTTP errors never speed up or slow
            // down polling.
            delay(pollMs)
        }
    }

    private suspend fun CoroutineScope.subscribeMqtt(
        zoneId: String,
        source: SourceConfig,
        decoder: SourceDecoder,
        secrets: () -> Map<String, SourceSecret>,
        health: SourceHealthTracker?,
        onReading: (String, String, LiveSensor) -> Unit,
    ) {
        val mqtt = source.mqtt ?: return
        val backoff = Backoff()
        var last: LiveSensor? = null
        while (true) {
            val secret = mqtt.credentialRef?.let { secrets()[it] }
            // A new client is built per attempt so rotated credentials apply. The password falls
            // back to the token when none is set.
            val client = MqttSubscriber(
                brokerUrl = mqtt.brokerUrl,
                topic = mqtt.topic,
                qos = mqtt.qos,
                username = secret?.username,
                password = secret?.password ?: secret?.token,
            )
            // Decouple broker reads from decoding: partial-update adapters keep every
            // packet, full-replacement adapters only need the newest one.
            val messages = Channel<Pair<String, ByteArray>>(
                if (decoder.partial) Channel.UNLIMITED else Channel.CONFLATED,
            )
            // Launched in this scope so a reconnect can cancel the previous reader.
            val reader = launch(Dispatchers.IO) {
                try {
                    // The backoff resets on every successful connect, so a session that connected
                    // retries from the base delay after it drops.
                    client.runWithTopic(onConnected = { backoff.reset() }) { topic, payload ->
                        messages.trySend(topic to payload)
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    Log.w(TAG, "MQTT source for $zoneId/${source.id}: ${error.message}")
                    health?.failure(zoneId, SensorSourceType.MQTT, SourceHealthTracker.reasonOf(error), source.id)
                } finally {
                    // Closing the channel ends the consumer loop below whenever the reader stops,
                    // normally or with an error, which leads to a reconnect.
                    messages.close()
                }
            }
            try {
                for (message in messages) {
                    val reading = decoder.decode(
                        payload = String(message.second, Charsets.UTF_8),
                        source = source,
                        nowMs = System.currentTimeMillis(),
                        topic = message.first,
                    )
                    if (reading != null) {
                        last = merge(decoder, last, reading).also { onReading(zoneId, source.id, it) }
                        report(health, zoneId, source, last)
                    } else {
                        Log.w(TAG, "Unrecognized MQTT payload for $zoneId/${source.id}")
                        health?.failure(zoneId, SensorSourceType.MQTT, "unrecognized payload", source.id)
                    }
                }
            } finally {
                // Also fires when this task is cancelled mid-await: tear the session
                // down and cancel its reader.
                client.close()
                reader.cancel()
            }
            // This runs after every session end, including a clean one, so each reconnect is
            // preceded by a "disconnected" failure.
            health?.failure(zoneId, SensorSourceType.MQTT, "disconnected", source.id)
            delay(backoff.nextDelayMs())
        }
    }

    /**
     * For partial-update adapters, folds each reading into the previous snapshot.
     * Readings of full-replacement adapters pass through unchanged.
     */
    internal fun merge(decoder: SourceDecoder, previous: LiveSensor?, reading: LiveSensor): LiveSensor =
        if (decoder.partial && previous != null) {
            // Map plus lets keys in the new reading overwrite old ones while absent keys keep
            // their old values. For example, {temp=21, hum=40} plus {temp=22} gives {temp=22,
            // hum=40}. All other fields come from the new reading.
            reading.copy(values = previous.values + reading.values)
        } else {
            reading
        }

    /** An empty reading with ERROR quality counts as a failure; anything else as a success. */
    private fun report(health: SourceHealthTracker?, zoneId: String, source: SourceConfig, reading: LiveSensor) {
        // This checks the merged snapshot, so a partial source that once delivered values never
        // reports "sensor error" from an empty error reading.
        if (reading.values.isEmpty() && reading.quality == SensorQuality.ERROR) {
            health?.failure(zoneId, source.transport, "sensor error", source.id)
        } else {
            health?.success(zoneId, source.transport, source.id)
        }
    }

    /**
     * 10 × 60 × 1,000 = 600,000 ms.
     */
    private const val SECRETS_REFRESH_MS = 10L * 60L * 1_000L

    /** Retry cadence until the credential doc has loaded once. */
    private const val SECRETS_RETRY_MS = 30_000L

    /**
     * Keeps [store] in sync from the device API: polls
     * `GET /api/v1/devices/{id}/secrets`, saves the doc, and feeds each parsed doc to
     * [onSecrets] so the running [run] loops read fresh credentials on their next
     * poll/reconnect. No-op — returns immediately — when [config] does not
     * [needsSecrets]. Runs until cancelled.
     */
    suspend fun syncSecrets(
        config: VenueConfig,
        identity: () -> SyncIdentity?,
        auth: DeviceRequestAuth,
        store: SecretsStore,
        onSecrets: (Map<String, SourceSecret>) -> Unit,
    ) {
        if (!needsSecrets(config)) return
        var loaded = false
        while (true) {
            // Without an identity, no request is made and the next attempt follows the current
            // cadence.
            val id = identity()
            if (id != null) {
                try {
                    // Trailing slashes are trimmed so the path joins with a single slash.
                    val url = "${id.baseUrl.trimEnd('/')}/api/v1/devices/${id.deviceId}/secrets"
                    val json = withContext(Dispatchers.IO) { HttpFetcher.get(url, HTTP_TIMEOUT_MS, auth) }
                    // A null result leaves loaded unchanged, so before the first success the retry
                    // stays at 30 s.
                    val parsed = withContext(Dispatchers.IO) { store.save(json) }
                    if (parsed != null) {
                        onSecrets(parsed)
                        // Once set, loaded stays true, so later failures wait the full refresh
                        // interval.
                        loaded = true
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "Secrets fetch failed: ${error.message}")
                }
            }
            // Until the first doc has loaded, retry fast instead of waiting out the
            // refresh cadence.
            delay(if (loaded) SECRETS_REFRESH_MS else SECRETS_RETRY_MS)
        }
    }
}
