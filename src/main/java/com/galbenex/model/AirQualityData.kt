package com.galbenex.model

/**
 * Outdoor air quality reading with optional pollen readings.
 */
data class AirQualityData(
    val measuredAtMs: Long,
    val station: String,
    val distanceKm: Double? = null,
    val pm25: Double? = null,
    val pm10: Double? = null,
    val o3: Double? = null,
    val no2: Double? = null,
    val so2: Double? = null,
    val index: Int? = null,
    val levels: Map<String, Int> = emptyMap(),
    val isModel: Boolean = false,
    val attribution: String = "",
    val licence: String = "",
    val stale: Boolean = false,
    val pollen: List<PollenReading> = emptyList(),
    val pollenSource: String = "",
)
