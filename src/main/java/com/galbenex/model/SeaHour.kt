package com.galbenex.model

/**
 * One hourly entry of the sea conditions forecast.
 */
data class SeaHour(
    val time: String,
    val windKmh: Double? = null,
    val gustKmh: Double? = null,
    val windDirDeg: Double? = null,
    val waveM: Double? = null,
)
