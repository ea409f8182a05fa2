/*
 * Serializable record of one forecast day: date, minimum and maximum temperature, icon.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ForecastDay(
    val date: String,
    val minTemp: Double,
    val maxTemp: Double,
    val icon: String
)
