/*
 * Serializable enum encoded as the single letters "C" and "F".
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemperatureUnit {
    @SerialName("C") CELSIUS,
    @SerialName("F") FAHRENHEIT;
}
