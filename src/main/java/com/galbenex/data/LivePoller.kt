/*
 * Runs two endless polling loops: one fetches the sensor feed over HTTP, parses it and passes each
 * recognized response with its local receive time to a callback; the other fetches Open-Meteo
 * weather, caches the raw body in shared preferences and passes the parsed data on. Both return at
 * once for demo configs or missing settings. Both run network calls on Dispatchers.IO, log and
 * swallow ordinary exceptions so the loop keeps going, and rethrow cancellation so the calling
 * coroutine can stop them. Each needs its own coroutine, since neither returns once polling
 * starts.
 */
package com.galbenex.data

import android.content.Context
import android.util.Log
import com.galbenex.model.DataMode
import com.galbenex.model.VenueConfig
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherProvider
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.sync.DeviceRequestAuth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Fetch loops for the CMS sensor feed and Open-Meteo weather. */
object LivePoller {

    private const val TAG = "LivePoller"

    /**
     * Polls the CMS sensor feed every `pollSeconds` and hands each parsed
     * response to [onResponse] with the local receive time.
     *
     * Failures are logged with the URL, the server's response body (if any),
     * the credentials in use and the number of failures in a row.
     */
    suspend fun pollSensors(
        config: VenueConfig,
        auth: DeviceRequestAuth? = null,
        onResponse: (SensorResponse, Long) -> Unit,
    ) {
        val global = config.global
        if (ZoneValueResolver.isDemoGlobal(global)) return

        // Returns without polling when SensorEndpoints yields no URL for this config.
        val url = SensorEndpoints.url(global) ?: return
        // Nothing to poll unless weather details, the sea ticker or an AUTO zone with a sensor need it.
        val wantsWeatherDetails = global.weather?.details?.enabled == true ||
            global.weather?.details?.sea == true ||
            global.weather?.details?.air == true ||
            global.weather?.details?.seaConditions == true ||
            global.weather?.details?.mountainConditions == true ||
            global.ticker?.sea == true
        // Polling runs only if a weather detail or the sea ticker flag is set, or at least one
        // AUTO zone has a sensor id.
        if (!wantsWeatherDetails &&
            config.zones.values.none { it.dataMode == DataMode.AUTO && it.sensorId != null }
        ) return

        val api = global.sensorApi
        // Example: timeoutSeconds 90 is clamped to 60, giving 60000 ms; a missing sensorApi falls
        // back to 5 s.
        val timeoutMs = (api?.timeoutSeconds ?: 5).coerceIn(1, 60) * 1000
        // pollSeconds overrides global.iotPollInterval, and the result is clamped to 1..3600 s, so
        // 0 becomes 1000 ms.
        val pollMs = ((api?.pollSeconds ?: global.iotPollInterval)
            .coerceIn(1, 3600)) * 1000L
        // Entries look like "zoneId->sensorId", and only AUTO zones with a sensor are included;
        // the missing-sensor check later splits them back on "->".
        val wantedSensors = config.zones.mapNotNull { (id, z) ->
            z.sensorId?.takeIf { z.dataMode == DataMode.AUTO }?.let { "$id->$it" }
        }
        val credentials = auth?.describe(url) ?: "no auth configured"
        Log.i(TAG, "Sensor polling: url=$url every ${pollMs / 1000}s zones=$wantedSensors credentials: $credentials")
        // failures counts consecutive errors and resets only after a parsed response; lastSummary
        // holds the feed summary last logged.
        var failures = 0
        var lastSummary: String? = null

        while (true) {
            try {
                val body = withContext(Dispatchers.IO) {
                    HttpFetcher.get(url, timeoutMs = timeoutMs, auth = auth)
                }
                val receivedAt = System.currentTimeMillis()
                // A null result is logged but counts as neither a failure nor a recovery, and
                // onResponse is not called for it.
                val parsed = SensorPayloadParser.parse(body)
                if (parsed == null) {
                    // If the body is not JSON, the first 120 characters of the parse error become
                    // the reason; if it parses, the payload was JSON without the expected fields.
                    val reason = runCatching {
                        Json.parseToJsonElement(body.trim())
                    }.exceptionOrNull()?.message?.take(120)
                        ?: "valid JSON but no serverTime/sensors"
                    Log.w(TAG, "Unrecognized sensors payload from $url: $reason" +
                        " | length=${body.length} head=${body.take(60)} tail=${body.takeLast(80)}")
                } else {
                    if (failures > 0) {
                        Log.i(TAG, "Sensor fetch recovered after $failures failure(s)")
                        failures = 0
                    }
                    // Logged only when the feed summary changes, not on every tick.
                    val summary = parsed.sensors.entries.joinToString {
                        "${it.key}(values=${it.value.values.size},manual=${it.value.manual.size})"
                    }
                    if (summary != lastSummary) {
                        // A positive offset means the server clock is ahead of the device clock.
                        val offset = parsed.serverTimeMs - receivedAt
                        Log.i(TAG, "Sensor data: [$summary] clockOffset=${offset}ms")
                        // Warn about each wanted sensor the CMS delivered nothing for.
                        val missing = wantedSensors.map { it.substringAfter("->") }
                            .distinct()
                            .filter { it !in parsed.sensors }
                        for (id in missing) {
                            Log.w(
                                TAG,
                                "CMS delivered nothing for sensor '$id': no reading yet and no manual value " +
                                    "(is the simulator running or a value set under Quick update?)",
                            )
                        }
                        lastSummary = summary
                    }
                    // Called on every parsed tick, even when the summary has not changed.
                    onResponse(parsed, receivedAt)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures++
                // The body is what the CMS route answered, if anything.
                val detail = (e as? HttpStatusException)?.body
                    ?.takeIf { it.isNotBlank() }?.let { " | server said: $it" }
                    ?: ""
                Log.w(
                    TAG,
                    "Sensor fetch failed for $url: ${e.message}$detail" +
                        " | credentials: ${auth?.describe(url) ?: "no auth configured"}" +
                        " | failures in a row: $failures",
                )
            }
            // The delay follows each attempt, so the interval runs from the end of one fetch, and
            // failures are retried at the same pace.
            delay(pollMs)
        }
    }

    private const val WEATHER_CACHE = "weather_cache"

    /**
     * Polls Open-Meteo weather; the last payload that parsed is cached and shown
     * again before the first fetch.
     */
    suspend fun pollWeather(
        context: Context,
        config: VenueConfig,
        onWeather: (WeatherData) -> Unit,
    ) {
        val global = config.global
        if (ZoneValueResolver.isDemoGlobal(global)) return

        val weather = global.weather ?: return
        if (weather.provider != WeatherProvider.OPEN_METEO) return

        val lat = weather.latitude ?: return
        val lon = weather.longitude ?: return

        val cache = context.getSharedPreferences(WEATHER_CACHE, Context.MODE_PRIVATE)
        // The key combines city and coordinates, so changing the location never shows another
        // place's cached weather.
        val cacheKey = "${weather.city}_${lat}_$lon"
        // The cached body is parsed before the first fetch, and a parse failure here is dropped
        // silently.
        cache.getString(cacheKey, null)?.let { cached ->
            runCatching { OpenMeteoParser.parse(weather.city, cached) }.onSuccess(onWeather)
        }

        // Example: refreshMinutes 2 is raised to 5, giving 300000 ms; the upper bound of 1440
        // minutes is one day.
        val refreshMs = weather.refreshMinutes.coerceIn(5, 1440) * 60_000L
        while (true) {
            try {
                val body = withContext(Dispatchers.IO) {
                    HttpFetcher.get(OpenMeteoParser.endpoint(lat, lon), timeoutMs = 10_000)
                }
                val data = OpenMeteoParser.parse(weather.city, body)
                // The body is cached only after parsing succeeds, so a malformed response never
                // replaces the last good one.
                cache.edit().putString(cacheKey, body).apply()
                onWeather(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Weather fetch failed: ${e.message}")
            }
            delay(refreshMs)
        }
    }
}
