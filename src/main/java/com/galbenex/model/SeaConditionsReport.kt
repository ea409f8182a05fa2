package com.galbenex.model

/**
 * Snapshot of the sea conditions shown in the UI. A null field means that value
 * is not available.
 */
data class SeaConditionsReport(
    val measuredAtMs: Long,
    val waterC: Double? = null,
    val waveM: Double? = null,
    val wavePeriodS: Double? = null,
    val waveDirDeg: Double? = null,
    val windKmh: Double? = null,
    val gustKmh: Double? = null,
    val windDirDeg: Double? = null,
    val pressureHpa: Double? = null,
    val pressureChange: Double? = null,
    val pressureTrend: String? = null,
    val sunrise: String? = null,
    val sunset: String? = null,
    val moonPhase: String? = null,
    val moonIllumination: Double? = null,
    val hours: List<SeaHour> = emptyList(),
)
