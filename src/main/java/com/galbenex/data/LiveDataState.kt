package com.galbenex.data

import com.galbenex.model.AirQualityData
import com.galbenex.model.MountainConditionsReport
import com.galbenex.model.SeaConditions
import com.galbenex.model.SeaConditionsReport
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherDetails

/**
 * An immutable snapshot of the live data: sensor readings, the server clock
 * offset and the latest weather, sea, air and mountain reports.
 */
data class LiveDataState(
    val sensors: Map<String, LiveSensor> = emptyMap(),
    /** Sensors heard over the LAN. */
    val lan: Map<String, LiveSensor> = emptyMap(),
    /** Added to this device's clock to get the server's clock.
     *  A positive offset means this device's clock is behind. */
    val serverOffsetMs: Long = 0L,
    val weather: WeatherData? = null,
    val weatherDetails: WeatherDetails? = null,
    val sea: SeaConditions? = null,
    val air: AirQualityData? = null,
    /** Computed sea conditions; null when none are available. */
    val seaConditions: SeaConditionsReport? = null,
    /** Computed mountain conditions; null when none are available. */
    val mountainConditions: MountainConditionsReport? = null,
) {
    /** Best guess at the current time on the server's clock. */
    fun serverNowMs(deviceNowMs: Long): Long = deviceNowMs + serverOffsetMs

    companion object {
        /**
         * Every field at its default: no sensors, no reports, and a zero offset, so serverNowMs
         * returns the device time unchanged. Used as the starting value before any data arrives.
         */
        val EMPTY = LiveDataState()
    }
}
