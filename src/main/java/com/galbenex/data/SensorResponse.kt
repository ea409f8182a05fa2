package com.galbenex.data

import com.galbenex.model.AirQualityData
import com.galbenex.model.MountainConditionsReport
import com.galbenex.model.SeaConditions
import com.galbenex.model.SeaConditionsReport
import com.galbenex.model.WeatherDetails

/**
 * Snapshot returned by the sensor API. [sensors] is keyed by sensor id.
 */
data class SensorResponse(
    val serverTimeMs: Long,
    val sensors: Map<String, LiveSensor>,
    val weather: WeatherDetails? = null,
    val sea: SeaConditions? = null,
    val air: AirQualityData? = null,
    val seaConditions: SeaConditionsReport? = null,
    val mountainConditions: MountainConditionsReport? = null,
)
