package com.galbenex.ui.screens

/**
 * One pollutant reading shown on the air-quality page.
 */
data class AirPollutant(
    val key: String,
    val symbol: String,
    val name: Int,
    val value: Double,
    /** Band level of this reading; null when it has none. */
    val level: Int?,
)
