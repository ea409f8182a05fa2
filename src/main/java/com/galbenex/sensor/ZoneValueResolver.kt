package com.galbenex.sensor

import com.galbenex.data.LanSources
import com.galbenex.data.LiveDataState
import com.galbenex.data.SensorQuality
import com.galbenex.model.AirQualityData
import com.galbenex.model.AttentionLevel
import com.galbenex.model.DataMode
import com.galbenex.model.DemoMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.ManualEntry
import com.galbenex.model.ManualMode
import com.galbenex.model.MetricType
import com.galbenex.model.MountainConditionsReport
import com.galbenex.model.MountainDay
import com.galbenex.model.MountainFacilities
import com.galbenex.model.MountainFacility
import com.galbenex.model.MountainHandReport
import com.galbenex.model.MountainStation
import com.galbenex.model.PollenReading
import com.galbenex.model.SeaConditions
import com.galbenex.model.SeaConditionsReport
import com.galbenex.model.SeaFlag
import com.galbenex.model.SeaHour
import com.galbenex.model.WeatherAttention
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherDetails
import com.galbenex.model.ZoneConfig

import java.time.LocalDate

/**
 * Merges data sources per zone for each metric with a clear priority:
 *
 * 1. manual OVERRIDE (if still valid) -> OVERRIDE
 * 2. live reading fresh (<= staleAfterSeconds) AND quality OK   -> LIVE
 * 3. manual (ANY -- including when the sensor has gone silent) -> MANUAL
 *    (if it merely BACKS UP a configured live source -> FALLBACK,
 *    so the info panel can warn the operator of a silent media server)
 * 4. live reading without a fresh OK -- BUT while still within the hard expiry
 *    (<= sensorHardExpireSeconds) -> OUTDATED (the value keeps showing with a
 *    stale warning + the last update time; an operator sees that it is dead)
 * 5. older than the hard expiry or none -> NO_DATA (empty)
 *
 * Demo zones use the emulator and never suffer ageing at all. LAN/LE readings
 * take part on an EQUAL footing next to the LiveDataSource reading + manual validUntil.
 */
object ZoneValueResolver {
    /** How fresh the raw air quality (regional) must be for it to be trusted. */
    const val AIR_MAX_AGE_MS = 12L * 3600 * 1000

    /** Beyond this air quality is flagged `stale` -- the operator should know it is not fresh. */
    const val AIR_STALE_AFTER_MS = 3L * 3600 * 1000

    /** How fresh weatherDetails/seaConditions/mountainConditions/sea must be. */
    const val WEATHER_DETAILS_MAX_AGE_MS = AIR_STALE_AFTER_MS

    fun weatherDetails(
        global: GlobalConfig,
        live: LiveDataState = LiveDataState.EMPTY,
        nowMs: Long = System.currentTimeMillis(),
    ): WeatherDetails? {
        if (global.weather?.details?.enabled != true) return null
        // The enabled toggle is checked first, so turning details off hides them in demo too.
        if (isDemoGlobal(global)) return demoWeatherDetails(nowMs)
        val d = live.weatherDetails ?: return null
        // Age is measured in skew-corrected server time. An age of exactly 3 h (10,800,000 ms) is
        // still accepted because the check is strictly greater.
        if (live.serverNowMs(nowMs) - d.measuredAtMs > WEATHER_DETAILS_MAX_AGE_MS) return null
        return d
    }

    fun airQuality(
        global: GlobalConfig,
        live: LiveDataState = LiveDataState.EMPTY,
        nowMs: Long = System.currentTimeMillis(),
    ): AirQualityData? {
        if (global.weather?.details?.air != true) return null
        if (isDemoGlobal(global)) return demoAir(nowMs)
        val a = live.air ?: return null
        val age = live.serverNowMs(nowMs) - a.measuredAtMs
        // Three bands by age: up to 3 h is returned as is, from 3 h to 12 h it is returned with
        // stale set, and beyond 12 h it is null. An entry already marked stale is not copied
        // again.
        if (age > AIR_MAX_AGE_MS) return null                       // too old -- not the current air
        // beyond the freshness budget -- explicitly mark it stale
        return if (age > AIR_STALE_AFTER_MS && !a.stale) a.copy(stale = true) else a
    }

    fun seaConditions(
        global: GlobalConfig,
        live: LiveDataState = LiveDataState.EMPTY,
        nowMs: Long = System.currentTimeMillis(),
    ): SeaConditionsReport? {
        if (global.weather?.details?.seaConditions != true) return null
        if (isDemoGlobal(global)) return demoSeaConditions(nowMs)
        val s = live.seaConditions ?: return null
        if (live.serverNowMs(nowMs) - s.measuredAtMs > WEATHER_DETAILS_MAX_AGE_MS) return null
        return s
    }

    fun mountainConditions(
        global: GlobalConfig,
        live: LiveDataState = LiveDataState.EMPTY,
        nowMs: Long = System.currentTimeMillis(),
    ): MountainConditionsReport? {
        if (global.weather?.details?.mountainConditions != true) return null
        if (isDemoGlobal(global)) return demoMountainConditions(nowMs)
        val m = live.mountainConditions ?: return null
        if (live.serverNowMs(nowMs) - m.measuredAtMs > WEATHER_DETAILS_MAX_AGE_MS) return null
        return m
    }

    // -- Demo data ----------------------------------------------------

    /**
     * A demo mountain report: two stations, a 6-day outlook,
     * lifts/runs -- all in one object.
     */
    private fun demoMountainConditions(nowMs: Long): MountainConditionsReport {
        // Dates come from the device's current local date, not from nowMs, so day 0 is always
        // today on the device.
        val today = LocalDate.now()
        return MountainConditionsReport(
            nowMs, "winter", "Bansko",
            MountainStation(990, 1.0, 3, 8.0, 15.0, 300.0, 40, 0),
            MountainStation(2560, -6.0, 73, 24.0, 62.0, 300.0, 85, 12),
            listOf(
                demoMountainDay(today, 0, code = 73, min = -2.0, max = 3.0, topMin = -9.0, topMax = -4.0, snowCm = 12, gust = 62.0),
                demoMountainDay(today, 1, code = 71, min = -4.0, max = 1.0, topMin = -11.0, topMax = -6.0, snowCm = 5, gust = 45.0),
                demoMountainDay(today, 2, code = 2, min = -6.0, max = 2.0, topMin = -12.0, topMax = -5.0, snowCm = 0, gust = 30.0),
                demoMountainDay(today, 3, code = 0, min = -5.0, max = 4.0, topMin = -10.0, topMax = -3.0, snowCm = 0, gust = 22.0),
                demoMountainDay(today, 4, code = 3, min = -3.0, max = 5.0, topMin = -8.0, topMax = -2.0, snowCm = 0, gust = 28.0),
                demoMountainDay(today, 5, code = 71, min = -2.0, max = 2.0, topMin = -9.0, topMax = -5.0, snowCm = 8, gust = 40.0),
            ),
            MountainHandReport(nowMs, 12, 14, 15, 17, 2, "Night skiing until 22:00"),
            MountainFacilities(
                source = "banskoski.com", readAtMs = nowMs,
                liftsOpen = 3, liftsTotal = 5, pistesOpen = 3, pistesTotal = 5,
                lifts = listOf(
                    MountainFacility(name = "Кабина", status = "open"),
                    MountainFacility(name = "Шилигарник", status = "open"),
                    MountainFacility(name = "Тодорка", status = "partial"),
                    MountainFacility(name = "Платото", status = "closed"),
                    MountainFacility(name = "Стара котва", status = "closed"),
                ),
                pistes = listOf(
                    MountainFacility(name = "Коларски", status = "open", difficulty = "blue"),
                    MountainFacility(name = "Бъндерица", status = "open", difficulty = "red"),
                    MountainFacility(name = "Томба", status = "open", difficulty = "black"),
                    MountainFacility(name = "Ски път 1", status = "open", road = true),
                    MountainFacility(name = "Шилигарник 1", status = "closed", difficulty = "blue"),
                    MountainFacility(name = "Стражите", status = "closed", difficulty = "red"),
                ),
            ),
        )
    }

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, offset by whole days from today.
     */
    private fun demoMountainDay(
        today: LocalDate, offset: Int, code: Int, min: Double, max: Double,
        topMin: Double, topMax: Double, snowCm: Int, gust: Double,
    ) = MountainDay(
        date = today.plusDays(offset.toLong()).toString(),
        code = code, minC = min, maxC = max,
        topMinC = topMin, topMaxC = topMax,
        snowCm = snowCm, topGustKmh = gust,
    )

    private fun demoSeaConditions(nowMs: Long): SeaConditionsReport {
        // Forecast hourly slots.
        val hourly = listOf(
            SeaHour("15:00", 16.0, 28.0, 45.0, 0.7),
            SeaHour("18:00", 12.0, 22.0, 70.0, 0.6),
            SeaHour("21:00", 8.0, 15.0, 90.0, 0.4),
            SeaHour("00:00", 6.0, 11.0, 200.0, 0.3),
        )
        // measuredAtMs is set to nowMs, so demo data never ages out of the freshness checks.
        return SeaConditionsReport(
            measuredAtMs = nowMs,
            waterC = 21.5, waveM = 0.6, windKmh = 18.0, windDirDeg = 120.0,
            pressureHpa = 1014.0, pressureChange = -1.4, pressureTrend = "falling",
            sunrise = "06:12", sunset = "19:48", moonPhase = "full",
            moonIllumination = 0.98, hours = hourly,
        )
    }
    private fun demoAir(nowMs: Long) = AirQualityData(
        measuredAtMs = nowMs, station = "Demo station", distanceKm = 3.2,
        pm25 = 9.0, pm10 = 18.0, o3 = 62.0, no2 = 14.0, so2 = 3.0,
        index = 2, levels = mapOf("pm25" to 2, "pm10" to 2, "o3" to 2, "no2" to 2, "so2" to 1),
        attribution = "OpenAQ (demo)", licence = "CC BY 4.0",
        pollen = listOf(
            PollenReading("birch", 80.0, 3),
            PollenReading("grass", 12.0, 1),
        ),
        pollenSource = "Open-Meteo, Copernicus CAMS",
    )

    fun sea(
        global: GlobalConfig,
        live: LiveDataState = LiveDataState.EMPTY,
        nowMs: Long = System.currentTimeMillis(),
    ): SeaConditions? {
        // Demo sea data is returned whenever global demo is on. No details toggle is consulted
        // here.
        if (isDemoGlobal(global)) {
            // Demo: calm sea -> green flag.
            return SeaConditions(
                measuredAtMs = nowMs, waterTempC = 21.5, waveHeightM = 0.6,
                flag = SeaFlag.GREEN,
            )
        }
        // Accepts readings up to and including the 3 h budget.
        val s = live.sea ?: return null
        // same 3h budget as weatherDetails
        return if (live.serverNowMs(nowMs) - s.measuredAtMs <= WEATHER_DETAILS_MAX_AGE_MS) s else null
    }

    private fun demoWeatherDetails(nowMs: Long) = WeatherDetails(
        nowMs, 28.0, 52.0, 300.0,
        17.0, 64.0, 1012.0, 3.0,
        40.0, 6.0, "06:12", "19:48",
        // demo disturbance: wind at the watch level, so the "attention" stage can be seen on-device
        listOf(WeatherAttention("wind", AttentionLevel.WATCH)),
    )

    fun isDemoGlobal(global: GlobalConfig): Boolean = global.demo?.enabled == true

    /**
     * A zone set to DEMO uses the emulator even when global demo is off.
     */
    fun isDemo(zone: ZoneConfig, global: GlobalConfig): Boolean =
        isDemoGlobal(global) || zone.dataMode == DataMode.DEMO

    /**
     * WAVE is the default when demo config or its mode is missing.
     */
    fun demoMode(global: GlobalConfig): DemoMode = global.demo?.mode ?: DemoMode.WAVE

    fun resolve(
        zone: ZoneConfig,
        global: GlobalConfig,
        nowSeconds: Double,
        live: LiveDataState = LiveDataState.EMPTY,
        nowMs: Long = System.currentTimeMillis(),
        zoneId: String? = null,
    ): Map<MetricType, ResolvedValue> {
        // Demo zones skip ageing and manual entries entirely. Only water temp, air temp and
        // humidity can appear, and a metric the emulator leaves null is absent from the map.
        if (isDemo(zone, global)) {
            val demo = DemoSensorEmulator.zoneValues(zone, demoMode(global), nowSeconds)
            return buildMap {
                demo.waterTemp?.let { put(MetricType.WATER_TEMP, ResolvedValue(it, ValueState.DEMO)) }
                demo.airTemp?.let { put(MetricType.AIR_TEMP, ResolvedValue(it, ValueState.DEMO)) }
                demo.humidity?.let { put(MetricType.HUMIDITY, ResolvedValue(it, ValueState.DEMO)) }
            }
        }

        // Age baseline for the live sensor and manual validity -- the server time,
        // corrected by the phone<->server clock skew.
        val serverNow = live.serverNowMs(nowMs)
        // Null when the zone has no sensorId or the live state has no reading under that id.
        val zoneSensor = zone.sensorId?.let { live.sensors[it] }
        // LAN/LE readings of ALL the zone's sources. They take part on an equal footing
        // (by age) next to the LiveDataSource reading -- without a zoneId the list is empty.
        // LAN readings age in the PHONE's local clock.
        val lanReadings = if (zoneId != null) {
            // Sources with no LAN reading under the zoneId+source key are dropped, so an empty
            // result means no LAN data yet.
            zone.sources.mapNotNull { live.lan[LanSources.key(zoneId, it.id)] }
        } else {
            emptyList()
        }
        // a LiveDataSource/LAN source is "configured" -> a manual value BACKS UP it (FALLBACK),
        // while live data missing in such a zone signals a dead media server. With
        // no external source the zone is plain manual ops (MANUAL).
        val liveConfigured = zone.sensorId != null || zone.sources.isNotEmpty()
        // Seconds to milliseconds, for example 60 becomes 60000. The Long literal keeps the
        // product in Long.
        val staleMs = global.staleAfterSeconds * 1000L
        val hardMs = global.sensorHardExpireSeconds * 1000L
        // all external readings across LAN+live: (reading, age) -- for a pure age
        // comparison of the channels.
        val liveAge = zoneSensor?.let { serverNow - it.receivedAtMs }
        // LAN ages use the phone clock (nowMs) and the live sensor age uses server time, so the
        // two are compared only after each is measured against its own clock. LAN readings come
        // first in this list, in zone.sources order, so the "first fresh OK" pick prefers a LAN
        // source over the live sensor even if the live one is younger. liveAge is non-null
        // whenever zoneSensor is.
        val externals = lanReadings.map { it to (nowMs - it.receivedAtMs) } +
                listOfNotNull(zoneSensor?.let { it to liveAge!! })

        // Every MetricType gets an entry, so a metric with no source at all still maps to NO_DATA
        // rather than being absent. The sensor's manual entry is checked before the zone's, and
        // the first valid one wins unless the other is a valid OVERRIDE.
        return MetricType.entries.associateWith { metric ->
            val manualAll = listOfNotNull(zoneSensor?.manual?.get(metric), zone.manual[metric])

            // The first still-valid manual entry; a still-valid OVERRIDE from either one overrides
            // everything.
            val manual = manualAll.firstOrNull { isValidAt(it, serverNow) }
            val override = manualAll.firstOrNull { it.mode == ManualMode.OVERRIDE && isValidAt(it, serverNow) }
            // A usable READING = one that HAS the metric + fresh + quality OK.
            val fresh = externals
                .filter { it.first.values[metric] != null }
                .firstOrNull { (s, age) -> age <= staleMs && s.quality == SensorQuality.OK }
            // otherwise the freshest reading that has the metric.
            val newestData = externals.filter { (s, _) -> s.values[metric] != null }.minByOrNull { it.second }
            // Age of the last data source (for the "x min ago" label).
            val updated = externals.minOfOrNull { it.second }

            when {
                override != null -> ResolvedValue(override.value, ValueState.OVERRIDE)
                fresh != null -> {
                    val (s, age) = fresh
                    // Ages are integer-divided into seconds, so 4999 ms shows as 4.
                    ResolvedValue(s.values[metric], ValueState.LIVE, age / 1000)
                }
                // Manual now regardless of whether external data exists -- a valid
                // manual value takes precedence over a reading that is no longer fresh.
                manual != null -> {
                    // a manual value BACKS UP a configured live source -> FALLBACK (the info
                    // panel warns the operator of a silent media server); without a live source
                    // it is plain manual ops -> MANUAL.
                    val meta = if (liveConfigured) ValueState.FALLBACK else ValueState.MANUAL
                    // The age is that of the freshest external reading, even one lacking this
                    // metric, and is null when the zone has no externals at all.
                    ResolvedValue(manual.value, meta, updated?.div(1000))
                }
                // A reading within the hard expiry (past the fresh) = OUTDATED:
                // the value stays with a stale warning + the last update time.
                newestData != null && newestData.second <= hardMs ->
                    ResolvedValue(newestData.first.values[metric], ValueState.OUTDATED, newestData.second / 1000)
                // Beyond the hard expiry or none -> EMPTY (NO_DATA).
                else -> ResolvedValue(null, ValueState.NO_DATA, updated?.div(1000))
            }
        }
    }

    // `validUntil` is in server time: an entry without a validUntil never expires;
    // past validUntil the entry expires.
    private fun isValidAt(entry: ManualEntry, serverNowMs: Long): Boolean {
        // An entry without validUntil never expires.
        val until = entry.validUntil ?: return true
        // Strictly greater, so at exactly validUntil the entry has already expired.
        return until > serverNowMs
    }

    /**
     * Demo weather falls back to "Sofia" when no city is configured. Live weather is returned
     * without any age check here.
     */
    fun weather(global: GlobalConfig, nowSeconds: Double, live: LiveDataState = LiveDataState.EMPTY): WeatherData? =
        if (isDemoGlobal(global)) DemoSensorEmulator.weather(global.weather?.city ?: "Sofia", nowSeconds)
        // Live data has priority over the static. manualData is only a FALLBACK when
        // there is no live data.
        else live.weather ?: global.weather?.manualData
}
