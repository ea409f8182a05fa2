package com.galbenex.sensor

import com.galbenex.model.DemoMode
import com.galbenex.model.ForecastDay
import com.galbenex.model.ManualValues
import com.galbenex.model.WeatherData
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneType
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.random.Random

/**
 * DEMO MODE ([DemoMode] — no hardware). Emulates sensor values for zones.
 *
 * Deterministic profiles per zone kind keep the demo realistic; the time source
 * ([DemoMode.WAVE] wall-clock `value(t)`, or [DemoMode.RANDOM]) varies the values
 * over time.
 */
object DemoSensorEmulator {

    /** Plausible min/max per zone kind. Temperature in °C, humidity in RH %. */
    data class Profile(
        val temperature: ClosedFloatingPointRange<Double>,
        val humidity: ClosedFloatingPointRange<Double>? = null,
    )

    /**
     * Realistic conditions keyed by the zone's profile key (like "sauna"/"steam_room"/"pool").
     * Humidity is only emulated where a profile has a humidity range.
     */
    val PROFILES: Map<String, Profile> = mapOf(
        "pool"           to Profile(24.0..28.0),
        "jacuzzi"        to Profile(37.0..40.0),
        "sauna"          to Profile(80.0..95.0),
        "steam_room"     to Profile(42.0..48.0, 90.0..98.0),
        "sea_water"      to Profile(18.0..22.0),
        "cold_plunge"    to Profile(8.0..12.0),
        "thermal_pool"   to Profile(32.0..38.0),
        "salt_room"      to Profile(20.0..24.0, 45.0..55.0),
        "snow_room"      to Profile(-8.0..-2.0),
        "infrared_sauna" to Profile(50.0..60.0),
        "cryotherapy"    to Profile(-120.0..-100.0),
        "hammam"         to Profile(40.0..50.0, 85.0..95.0),
    )
    private val DEFAULT_PROFILE = Profile(20.0..30.0)

    private val AMBIENT_AIR = 24.0..30.0
    private val AMBIENT_HUMIDITY = 50.0..70.0
    private val SAUNA_HUMIDITY = 10.0..20.0

    /** Zone types with water (manual overlay = separate water and air fields). */
    private val WATER_TYPES = setOf(ZoneType.POOL, ZoneType.JACUZZI, ZoneType.CONTRAST)

    private data class WeatherCondition(val icon: String, val en: String, val bg: String)

    /** Weather conditions cycled through by [weather]. */
    private val WEATHER_CYCLE = listOf(
        WeatherCondition("sunny", "Sunny", "Слънчево"),
        WeatherCondition("partly-cloudy", "Partly cloudy", "Частично облачно"),
        WeatherCondition("cloudy", "Cloudy", "Облачно"),
        WeatherCondition("rain", "Rain", "Дъжд"),
    )

    /** A sensible DEMO profile key per operational zone type (demo-only mapping). */
    fun profileKey(type: ZoneType): String = when (type) {
        ZoneType.POOL -> "pool"
        ZoneType.JACUZZI -> "jacuzzi"
        ZoneType.SAUNA -> "sauna"
        ZoneType.STEAM -> "steam_room"
        ZoneType.CONTRAST -> "cold_plunge"
        // "room" has no entry in PROFILES, so these types get DEFAULT_PROFILE via profileFor.
        ZoneType.ROOM, ZoneType.OTHER -> "room"
    }

    /** The demo profile for a key; an unknown key falls back to the default profile. */
    fun profileFor(key: String): Profile = PROFILES[key] ?: DEFAULT_PROFILE

    /**
     * This rounds half up to one decimal: 87.46 → 874.6 → 875 → 87.5.
     */
    private fun round1(v: Double) = (v * 10).roundToLong() / 10.0

    /**
     * The emulated value at the current instant for a range. WAVE mode varies over
     * **wall-clock** time; RANDOM picks a value within the range.
     */
    private fun value(
        range: ClosedFloatingPointRange<Double>,
        mode: DemoMode,
        nowSeconds: Double,
        random: Random,
        phase: Double = 0.0,
    ): Double {
        val lo = range.start
        val hi = range.endInclusive
        return when (mode) {
            DemoMode.WAVE -> {
                // One full sine cycle takes 2π × 30 ≈ 188 s. The midpoint plus half-span times sin
                // never leaves [lo, hi]; for example, sauna 80..95 swings 87.5 ± 7.5.
                val t = nowSeconds / 30.0 + phase
                ((lo + hi) / 2.0) + ((hi - lo) / 2.0) * sin(t)
            }
            // Kotlin's nextDouble(from, until) excludes the upper bound and throws unless hi > lo,
            // so every range here needs start < end.
            DemoMode.RANDOM -> random.nextDouble(lo, hi)
        }
    }

    /** One emulated sensor reading. */
    data class UsbReading(val sensorId: String, val temperature: Double, val humidity: Double?)

    /** One reading for a sensor, emulating the given profile. */
    fun reading(
        sensorId: String,
        profileKey: String,
        mode: DemoMode,
        nowSeconds: Double,
        random: Random = Random,
    ): UsbReading {
        val profile = profileFor(profileKey)
        val temperature = round1(value(profile.temperature, mode, nowSeconds, random))
        /**
         * Temperature is drawn before humidity, so a seeded Random yields the same pair each run
         * only while this order holds.
         */
        val humidity = profile.humidity?.let { round1(value(it, mode, nowSeconds, random)) }
        return UsbReading(sensorId, temperature, humidity)
    }

    /** The USB text line for a reading. */
    fun usbLine(reading: UsbReading): String = buildString {
        append(reading.sensorId)
        append(" temperature=")
        // Locale.US keeps a dot as the decimal separator on any device locale, giving a line such
        // as "s1 temperature=45.3 humidity=92.0".
        append(String.format(java.util.Locale.US, "%.1f", reading.temperature))
        reading.humidity?.let {
            append(" humidity=")
            append(String.format(java.util.Locale.US, "%.1f", it))
        }
    }

    /** The manual overlay values for a zone (water rooms: split air/water; dry: air). */
    fun zoneValues(
        zone: ZoneConfig,
        mode: DemoMode,
        nowSeconds: Double,
        random: Random = Random,
    ): ManualValues {
        // A zone without a sensorId is read under the id "zone".
        val reading = reading(zone.sensorId ?: "zone", profileKey(zone.type), mode, nowSeconds, random)
        return if (zone.type in WATER_TYPES) {
            ManualValues(
                waterTemp = reading.temperature,
                airTemp = round1(value(AMBIENT_AIR, mode, nowSeconds, random, phase = 1.0)),
                humidity = reading.humidity
                    ?: round1(value(AMBIENT_HUMIDITY, mode, nowSeconds, random, phase = 2.0)),
            )
        } else {
            ManualValues(
                airTemp = reading.temperature,
                humidity = reading.humidity ?: round1(
                    value(
                        if (zone.type == ZoneType.SAUNA) SAUNA_HUMIDITY else AMBIENT_HUMIDITY,
                        mode, nowSeconds, random, phase = 2.0,
                    ),
                ),
            )
        }
    }

    /**
     * EXTERNAL source (weather). A small canned forecast; temperature drifts gently
     * by the wall-clock phase. NOT derived from any [UsbReading].
     */
    fun weather(city: String, nowSeconds: Double): WeatherData {
        // The condition advances every 120 s and repeats after 4 × 120 = 480 s.
        val (icon, en, bg) = WEATHER_CYCLE[(((nowSeconds / 120.0).toLong()) % WEATHER_CYCLE.size).toInt()]
        // Period is 6 × 600 = 3600 s, so the temperature stays within 18..26 °C.
        val temp = round1(22.0 + 4.0 * sin(nowSeconds / 600.0 * 2.0 * PI / 6.0)) // ~22 °C, slow drift
        return WeatherData(
            city = city,
            currentTemp = temp,
            description = en,
            descriptionBg = bg,
            icon = icon,
            forecast = listOf(
                ForecastDay("+1", 12.0, 18.0, "partly-cloudy"),
                ForecastDay("+2", 14.0, 21.0, "sunny"),
                ForecastDay("+3", 9.0, 13.0, "rain"),
            ),
        )
    }
}
