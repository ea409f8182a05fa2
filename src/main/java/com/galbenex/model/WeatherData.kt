/*
 * Carries one city's current temperature, description, icon and forecast days as a value that
 * kotlinx.serialization can encode and decode.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherData(
    val city: String,
    val currentTemp: Double,
    val description: String,
    val descriptionBg: String? = null,   // Bulgarian description
    val icon: String,
    val forecast: List<ForecastDay>,
)
