/*
 * One sea reading stamped with measuredAtMs; each measurement and the flag may be null.
 */
package com.galbenex.model

data class SeaConditions(
    val measuredAtMs: Long,
    val waterTempC: Double? = null,
    val waveHeightM: Double? = null,
    val wavePeriodS: Double? = null,
    val flag: SeaFlag? = null,
)
