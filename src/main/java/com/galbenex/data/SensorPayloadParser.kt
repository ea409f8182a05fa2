/*
 * Turns a sensor-API JSON body into a SensorResponse without any Android types. parse requires
 * serverTime and a sensors array, then builds one LiveSensor per usable array entry. It then hands
 * the weather, air, sea-conditions and mountain-condition objects, plus the raw sensors array for
 * the sea block, to the dedicated block parsers. Each block parser returns null when its required
 * fields are missing. Numbers that fall outside a range become null rather than being clamped,
 * except facility counts. Strings are held to fixed vocabularies or length caps. All of them read
 * fields through the string/long/double helpers at the bottom.
 */
package com.galbenex.data

import com.galbenex.model.AirQualityData
import com.galbenex.model.AttentionLevel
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
import com.galbenex.model.WeatherDetails

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Maps a metric name from the wire format to its [MetricType], or null if unknown.
 */
fun metricFromWire(name: String?): MetricType? = when (name) {
    "air_temp" -> MetricType.AIR_TEMP
    "humidity" -> MetricType.HUMIDITY
    "water_temp" -> MetricType.WATER_TEMP
    else -> null
}

/** Pure parser — no Android types. */
object SensorPayloadParser {

    /** Fixed vocabularies. Anything else degrades to the safe fallback rather than
     *  passing a raw provider value on to the UI. */
    private val FACILITY_STATUS = setOf("open", "partial", "closed", "unknown")
    /**
     * A piste difficulty outside this set becomes a null difficulty.
     */
    private val DIFFICULTY = setOf("green", "blue", "red", "black")
    /**
     * A moon phase outside this set becomes a null moonPhase.
     */
    private val MOON_PHASES = setOf(
        "new", "waxing_crescent", "first_quarter", "waxing_gibbous",
        "full", "waning_gibbous", "last_quarter", "waning_crescent"
    )

    /**
     * Returns null only for an unparseable or non-object body, a missing or non-integral
     * serverTime, or a missing sensors array. A bad sensor entry is skipped on its own.
     */
    fun parse(body: String): SensorResponse? {
        // runCatching absorbs the JSON syntax exception, and the safe cast rejects a root that is
        // an array or a primitive.
        val root = runCatching { Json.parseToJsonElement(body.trim()) as? JsonObject }.getOrNull()
            ?: return null
        val serverTime = root.long("serverTime") ?: return null
        val array = root["sensors"] as? JsonArray ?: return null

        // Keeps array order. If a sensorId repeats, the later entry overwrites the earlier one.
        val sensors = LinkedHashMap<String, LiveSensor>()
        for (element in array) {
            val obj = element as? JsonObject ?: continue
            val sensorId = obj.string("sensorId")?.takeIf { it.isNotBlank() } ?: continue
            val measuredAt = obj.long("measuredAt") ?: continue
            val values = parseValues(obj["values"] as? JsonArray)
            val manual = parseManual(obj["manual"] as? JsonArray)
            // A sensor with neither live nor manual data is treated as absent.
            if (values.isEmpty() && manual.isEmpty()) continue

            // receivedAt is the server-side ingest time; a row without it falls back to
            // measuredAt instead of being dropped.
            val receivedAt = obj.long("receivedAt") ?: measuredAt
            // A missing or unrecognised quality string counts as OK.
            val quality = when (obj.string("quality")) {
                "degraded" -> SensorQuality.DEGRADED
                "error" -> SensorQuality.ERROR
                else -> SensorQuality.OK
            }
            sensors[sensorId] = LiveSensor(values, measuredAt, receivedAt, quality, manual)
        }
        // parseSea is given the raw array rather than the sensors map. This matters because a
        // "sea" entry holding only wave_height has no recognised values and was skipped above, yet
        // it still yields a sea block.
        return SensorResponse(serverTime, sensors, parseWeather(root["weather"] as? JsonObject), parseSea(array), parseAir(root["air"] as? JsonObject), parseSeaConditions(root["seaConditions"] as? JsonObject), parseMountainConditions(root["mountainConditions"] as? JsonObject))
    }

    /** Mountain resort conditions. Null without measuredAt, a known season, or any
     *  station. Numeric fields are range-validated; text fields are length-capped. */
    internal fun parseMountainConditions(obj: JsonObject?): MountainConditionsReport? {
        if (obj == null) return null
        val measuredAt = obj.long("measuredAt") ?: return null
        // Any season other than exactly "winter" or "summer" discards the whole report.
        val season = obj.string("season")?.takeIf { it == "winter" || it == "summer" } ?: return null
        // Only the YYYY-MM-DD shape is checked. A day with a missing or differently formatted date
        // is dropped.
        val dateRe = Regex("^\\d{4}-\\d{2}-\\d{2}$")
        // Invalid days are removed first, so take(7) keeps the first seven valid days in array
        // order.
        val days = (obj["days"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val date = o.string("date")?.takeIf { dateRe.matches(it) } ?: return@mapNotNull null
            MountainDay(
                date = date,
                code = o.wholeIn("code", 0..99),
                minC = o.numIn("minC", -60.0..50.0),
                maxC = o.numIn("maxC", -60.0..50.0),
                topMinC = o.numIn("topMinC", -60.0..50.0),
                topMaxC = o.numIn("topMaxC", -60.0..50.0),
                topSnowCm = o.wholeIn("topSnowCm", 0..300),
                snowCm = o.wholeIn("snowCm", 0..300),
                topGustKmh = o.numIn("topGustKmh", 0.0..500.0),
            )
        }.take(7)
        // A hand report without an integral "at" timestamp becomes null, while the rest of the
        // report is kept.
        val report = (obj["report"] as? JsonObject)?.let { r ->
            val at = r.long("at") ?: return@let null
            MountainHandReport(
                atMs = at,
                liftsOpen = r.wholeIn("liftsOpen", 0..200),
                liftsTotal = r.wholeIn("liftsTotal", 0..200),
                pistesOpen = r.wholeIn("pistesOpen", 0..200),
                pistesTotal = r.wholeIn("pistesTotal", 0..200),
                avalanche = r.wholeIn("avalanche", 1..5),
                note = r.string("note")?.trim()?.take(140)?.takeIf { it.isNotEmpty() },
            )
        }
        val base = mountainStation(obj["base"] as? JsonObject)
        val top = mountainStation(obj["top"] as? JsonObject)
        // A station object whose fields all failed validation still counts as present here. Only a
        // report where both base and top objects are absent returns null.
        if (base == null && top == null) return null
        return MountainConditionsReport(
            measuredAtMs = measuredAt,
            season = season,
            resort = obj.string("resort")?.take(80),
            base = base,
            top = top,
            days = days,
            report = report,
            facilities = parseFacilities(obj["facilities"] as? JsonObject),
        )
    }

    /**
     * Out-of-range values are discarded, not clamped. For example, a tempC of -75 becomes null.
     */
    private fun JsonObject.numIn(k: String, r: ClosedFloatingPointRange<Double>) =
        double(k)?.takeIf { it in r }

    // Rounded to the nearest whole number before the range check.
    private fun JsonObject.wholeIn(k: String, r: IntRange) =
        double(k)?.let { Math.round(it).toInt() }?.takeIf { it in r }

    /**
     * Returns null only when the object is absent. snowByHand is false unless the field reads as
     * boolean true.
     */
    private fun mountainStation(o: JsonObject?): MountainStation? {
        if (o == null) return null
        return MountainStation(
            elevationM = o.wholeIn("elevation", -500..9000),
            tempC = o.numIn("tempC", -60.0..50.0),
            code = o.wholeIn("code", 0..99),
            windKmh = o.numIn("windKmh", 0.0..400.0),
            gustKmh = o.numIn("gustKmh", 0.0..500.0),
            windDirDeg = o.numIn("windDir", 0.0..360.0),
            snowCm = o.wholeIn("snowCm", 0..3000),
            newSnowCm = o.wholeIn("newSnowCm", 0..500),
            snowByHand = (o["snowByHand"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

    /** Lift/piste registry. Enums guard behind their fixed vocabulary; lists and the
     *  source name are capped like every text field. */
    internal fun parseFacilities(obj: JsonObject?): MountainFacilities? {
        if (obj == null) return null
        // Without readAt the whole facilities block is null. A missing source becomes an empty
        // string.
        val readAt = obj.long("readAt") ?: return null
        return MountainFacilities(
            source = obj.string("source")?.take(60) ?: "",
            readAtMs = readAt,
            liftsOpen = obj.facilityCount("liftsOpen"),
            liftsTotal = obj.facilityCount("liftsTotal"),
            pistesOpen = obj.facilityCount("pistesOpen"),
            pistesTotal = obj.facilityCount("pistesTotal"),
            lifts = obj.facilityList("lifts"),
            pistes = obj.facilityList("pistes"),
        )
    }

    /**
     * Unlike the other numbers, counts are clamped: 700 becomes 500 and -3 becomes 0. A missing
     * value, or one that is not a whole-number literal, yields 0.
     */
    private fun JsonObject.facilityCount(k: String): Int =
        long(k)?.toInt()?.coerceIn(0, 500) ?: 0

    /**
     * The keys n, ne, s, d and k are read as they stand. Entries without a non-blank name are
     * dropped before take(120), so up to 120 valid facilities survive.
     */
    private fun JsonObject.facilityList(key: String): List<MountainFacility> {
        val arr = this[key] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val f = el as? JsonObject ?: return@mapNotNull null
            val name = f.string("n")?.trim()?.take(80)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            MountainFacility(
                name = name,
                nameEn = f.string("ne")?.trim()?.take(80)?.takeIf { it.isNotEmpty() },
                // Strict status vocabulary — anything unknown means "unknown", never a crash.
                status = f.string("s")?.takeIf { it in FACILITY_STATUS } ?: "unknown",
                difficulty = f.string("d")?.takeIf { it in DIFFICULTY },
                road = f.string("k") == "road",
            )
        }.take(120)
    }

    /** Marine-centre report. All numeric fields range-validated; the moon phase guards
     *  behind its fixed vocabulary; hourly rows capped. Null when neither water
     *  temperature nor wave height survived. */
    internal fun parseSeaConditions(obj: JsonObject?): SeaConditionsReport? {
        if (obj == null) return null
        val measuredAt = obj.long("measuredAt") ?: return null
        // Shared by the hourly rows and by sunrise/sunset. It only checks the two-digit HH:MM
        // shape.
        val hhmm = Regex("^\\d{2}:\\d{2}$")
        // Rows are kept in array order. Invalid rows are dropped before take(8).
        val hours = (obj["hours"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val time = o.string("time")?.takeIf { hhmm.matches(it) } ?: return@mapNotNull null
            SeaHour(
                time = time,
                windKmh = o.numIn("windKmh", 0.0..400.0),
                gustKmh = o.numIn("gustKmh", 0.0..500.0),
                windDirDeg = o.numIn("windDir", 0.0..360.0),
                waveM = o.numIn("waveM", 0.0..30.0),
            )
        }.take(8)
        val r = SeaConditionsReport(
            measuredAtMs = measuredAt,
            waterC = obj.numIn("waterC", -2.0..40.0),
            waveM = obj.numIn("waveM", 0.0..30.0),
            wavePeriodS = obj.numIn("wavePeriodS", 0.0..40.0),
            waveDirDeg = obj.numIn("waveDir", 0.0..360.0),
            windKmh = obj.numIn("windKmh", 0.0..400.0),
            gustKmh = obj.numIn("gustKmh", 0.0..500.0),
            windDirDeg = obj.numIn("windDir", 0.0..360.0),
            pressureHpa = obj.numIn("pressure", 850.0..1090.0),
            pressureChange = obj.numIn("pressureChange", -50.0..50.0),
            pressureTrend = obj.string("pressureTrend")
                ?.takeIf { it == "rising" || it == "falling" || it == "steady" },
            sunrise = obj.string("sunrise")?.takeIf { hhmm.matches(it) },
            sunset = obj.string("sunset")?.takeIf { hhmm.matches(it) },
            moonPhase = (obj["moon"] as? JsonObject)?.string("phase")?.takeIf { it in MOON_PHASES },
            moonIllumination = (obj["moon"] as? JsonObject)?.numIn("illumination", 0.0..1.0),
            hours = hours,
        )
        // Example: a payload with wind and pressure but neither waterC nor waveM in range yields
        // null.
        return r.takeIf { it.waterC != null || it.waveM != null }
    }

    /** Local weather context. Null when absent or without measuredAt. The reported
     *  gust is the larger of the current and the daily maximum gust. */
    internal fun parseWeather(obj: JsonObject?): WeatherDetails? {
        // Unlike the other blocks, numeric weather fields are taken without range checks.
        if (obj == null) return null
        val measuredAt = obj.long("measuredAt") ?: return null
        val daily = obj["daily"] as? JsonObject
        // Attentions without a non-blank kind are dropped. Any level other than "warning" becomes
        // WATCH.
        val attentions = (obj["attentions"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            WeatherAttention(
                kind = o.string("kind")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                level = if (o.string("level") == "warning") AttentionLevel.WARNING else AttentionLevel.WATCH,
            )
        }
        val currentGust = obj.double("gustKmh")
        val dayGust = daily?.double("gustMax")
        // Example: a current gust of 30 and a daily max of 45 give 45. With only a current gust of
        // 30 the result is 30, and with neither the result is null.
        return WeatherDetails(
            measuredAtMs = measuredAt,
            windKmh = obj.double("windKmh"),
            gustKmh = if (currentGust != null && dayGust != null) maxOf(currentGust, dayGust) else currentGust ?: dayGust,
            windDirDeg = obj.double("windDir"),
            feelsC = obj.double("feelsC"),
            humidity = obj.double("humidity"),
            pressureHpa = obj.double("pressure"),
            rainTodayMm = daily?.double("precipSum"),
            rainChance = daily?.double("precipChance"),
            uvIndex = daily?.double("uv"),
            sunrise = daily?.string("sunrise"),
            sunset = daily?.string("sunset"),
            attentions = attentions,
        )
    }

    /** Location-matched air-quality block. Numeric values enter only through finite
     *  ranges, levels outside their scale are dropped, and text is length-capped.
     *  Pollen grains are matched to their level by type key; an unmatched value drops
     *  only that pollen reading. Null when no pollutant value survived. */
    internal fun parseAir(obj: JsonObject?): AirQualityData? {
        if (obj == null) return null
        val measuredAt = obj.long("measuredAt") ?: return null

        // A pollutant value outside 0 to 10000 becomes null.
        fun value(name: String): Double? =
            obj.double(name)?.takeIf { it in 0.0..10000.0 }

        // Each entry's content is read as a number and truncated, so 3.7 becomes 3 and is then
        // range-checked. A quoted numeral is accepted as well.
        fun intMap(name: String, range: IntRange): Map<String, Int> {
            val map = obj[name] as? JsonObject ?: return emptyMap()
            return map.mapNotNull { (k, el) ->
                val n = (el as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
                val level = n.toInt().takeIf { it in range } ?: return@mapNotNull null
                k to level
            }.toMap()
        }

        // Truncation applies here too: 6.9 becomes 6 and passes, while 0.5 becomes 0 and is
        // rejected.
        val aqi = obj.double("aqi")?.toInt()?.takeIf { it in 1..6 }
        val pollenLevels = intMap("pollenLevels", 1..4)
        // Three things are needed for a reading to survive: grains in range, a level under the
        // same key in pollenLevels, and a type listed in POLLEN_TYPES. Example: olive at level 4
        // with 10 grains, grass at 3 with 80 and birch at 3 with 50 sort as olive, grass, birch.
        val pollen = (obj["pollen"] as? JsonObject)?.entries
            .orEmpty()
            .mapNotNull { (type, el) ->
                val grains = (el as? JsonPrimitive)
                    ?.content
                    ?.toDoubleOrNull()
                    ?.takeIf { it in 0.0..100000.0 }
                    ?: return@mapNotNull null
                val level = pollenLevels[type] ?: return@mapNotNull null
                // Only the closed set of known pollen types is shown.
                if (type !in POLLEN_TYPES) return@mapNotNull null
                PollenReading(type.take(20), grains, level)
            }
            .sortedWith(compareByDescending<PollenReading> { it.level }.thenByDescending { it.grains })

        // stale is true for JSON true or the string "true". isModel requires kind to be exactly
        // "model". A negative distanceKm becomes null.
        val air = AirQualityData(
            measuredAtMs = measuredAt,
            station = obj.string("station").orEmpty().take(80),
            distanceKm = obj.double("distanceKm")?.takeIf { it >= 0.0 },
            pm25 = value("pm25"), pm10 = value("pm10"), o3 = value("o3"), no2 = value("no2"), so2 = value("so2"),
            index = aqi, levels = intMap("levels", 1..6), isModel = obj.string("kind") == "model",
            attribution = obj.string("attribution").orEmpty().take(80),
            licence = obj.string("licence").orEmpty().take(40),
            stale = (obj["stale"] as? JsonPrimitive)?.content == "true",
            pollen = pollen, pollenSource = obj.string("pollenSource").orEmpty().take(80),
        )
        // Pollen, index and levels alone cannot keep the block; at least one of the five
        // pollutants must be present.
        return air.takeIf { it.pm25 != null || it.pm10 != null || it.o3 != null || it.no2 != null || it.so2 != null }
    }

    internal val POLLEN_TYPES = setOf("alder", "birch", "grass", "mugwort", "olive", "ragweed")

    /** Sea block from the sensors array: the newest valid entry with sensorId "sea". */
    internal fun parseSea(array: JsonArray): SeaConditions? {
        // When several entries have sensorId "sea", the one with the largest measuredAt wins. On a
        // tie, the first of them in array order wins.
        return array.asSequence()
            .mapNotNull { it as? JsonObject }
            .filter { it.string("sensorId") == "sea" }
            .mapNotNull { parseSeaEntry(it) }
            .maxByOrNull { it.measuredAtMs }
    }

    /**
     * Unlike parseValues, these metrics are taken as sent, with no unit conversion.
     */
    private fun parseSeaEntry(obj: JsonObject): SeaConditions? {
        // Entries without a positive measuredAt are skipped.
        val measuredAt = obj.long("measuredAt")?.takeIf { it > 0L } ?: return null

        val flagLevel = (obj["flag"] as? JsonObject)?.string("level")
        // A flag level other than green, yellow or red yields no flag.
        val alarmLevel = when (flagLevel) {
            "green" -> SeaFlag.GREEN
            "yellow" -> SeaFlag.YELLOW
            "red" -> SeaFlag.RED
            else -> null
        }

        // Returns the first entry with this metric name that has a numeric value. Later duplicates
        // are ignored.
        fun metric(name: String): Double? {
            val values = obj["values"] as? JsonArray ?: return null
            for (element in values) {
                val item = element as? JsonObject ?: continue
                if (item.string("metric") != name) continue
                val value = item.double("value")
                if (value != null) return value
            }
            return null
        }
        val waterC = metric("water_temp")
        val waveMeters = metric("wave_height")
        val wavePeriodS = metric("wave_period")

        // An entry carrying neither a flag nor water/wave measurements is not a sea report.
        if (waterC == null && waveMeters == null && alarmLevel == null) return null
        return SeaConditions(measuredAt, waterC, waveMeters, wavePeriodS, alarmLevel)
    }

    /** Map the per-entry `values` array to canonical-unit scalars. °F is normalised to °C;
     *  humidity (unit-less) is taken as-is. Entries without a numeric value are skipped. */
    internal fun parseValues(array: JsonArray?): Map<MetricType, Double> {
        // Unknown metrics and non-numeric values are skipped. A repeated metric keeps its last
        // value.
        val out = LinkedHashMap<MetricType, Double>()
        if (array == null) return out
        for (element in array) {
            val obj = element as? JsonObject ?: continue
            val metric = metricFromWire(obj.string("metric")) ?: continue
            val raw = obj.double("value") ?: continue
            out[metric] = toCanonical(metric, raw, obj.string("unit"))
        }
        return out
    }

    private fun parseManual(array: JsonArray?): Map<MetricType, ManualEntry> {
        val out = LinkedHashMap<MetricType, ManualEntry>()
        if (array == null) return out
        for (element in array) {
            val obj = element as? JsonObject ?: continue
            val metric = metricFromWire(obj.string("metric")) ?: continue
            val raw = obj.double("value") ?: continue
            // Any mode other than "override", including a missing one, becomes FALLBACK.
            // validUntil stays null when it is absent.
            val mode = if (obj.string("mode") == "override") ManualMode.OVERRIDE else ManualMode.FALLBACK
            out[metric] = ManualEntry(
                value = toCanonical(metric, raw, obj.string("unit")),
                mode = mode,
                validUntil = obj.long("validUntil"),
            )
        }
        return out
    }

    /** °F → °C for every metric except humidity; per-metric so a mixed payload normalises correctly. */
    internal fun toCanonical(metric: MetricType, value: Double, unit: String?): Double {
        val isTemperature = metric != MetricType.HUMIDITY
        return if (isTemperature && unit.equals("F", ignoreCase = true)) (value - 32.0) * 5.0 / 9.0 else value
    }

    // Non-null primitive content only — a JSON `null` is NOT a string (isString is false for it).
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * longOrNull and doubleOrNull read the primitive's content, so quoted numerals are accepted. A
     * fractional number gives a null long.
     */
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
}
