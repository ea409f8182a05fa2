package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Display-unit preferences for this screen.
 */
@Serializable
data class UnitsConfig(
    val temperature: TemperatureUnit = TemperatureUnit.CELSIUS,
    val timeFormat: TimeFormat = TimeFormat.H24,
    val windSpeed: WindUnit = WindUnit.KMH,
)
