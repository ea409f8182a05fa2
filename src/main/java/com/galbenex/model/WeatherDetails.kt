/*
 * Groups extra readings tied to a single measurement time; every reading defaults to null when
 * absent, and the attention list defaults to empty rather than null.
 */
package com.galbenex.model

data class WeatherDetails(
    val measuredAtMs: Long,
    val windKmh: Double? = null,
    val gustKmh: Double? = null,
    val windDirDeg: Double? = null,
    val feelsC: Double? = null,
    val humidity: Double? = null,
    val pressureHpa: Double? = null,
    val rainTodayMm: Double? = null,
    val rainChance: Double? = null,
    val uvIndex: Double? = null,
    val sunrise: String? = null,
    val sunset: String? = null,
    val attentions: List<WeatherAttention> = emptyList(),
)
