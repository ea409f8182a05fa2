package com.galbenex.model

/**
 * One row of the mountain-mode station column: a reading for one elevation on the mountain.
 *
 * All readings are nullable; null means unknown.
 */
/**
 * [snowCm] is the snow depth and [newSnowCm] the fresh snowfall. [snowByHand] marks the snow
 * reading as entered by hand rather than taken from the forecast.
 */
data class MountainStation(
    val elevationM: Int? = null,
    val tempC: Double? = null,
    val code: Int? = null,
    val windKmh: Double? = null,
    val gustKmh: Double? = null,
    val windDirDeg: Double? = null,
    val snowCm: Int? = null,
    val newSnowCm: Int? = null,
    val snowByHand: Boolean = false,
)
