/*
 * Lists the wind speed units, each written by kotlinx.serialization as its short lowercase code
 * rather than the constant's name.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WindUnit {
    @SerialName("kmh") KMH,
    @SerialName("mph") MPH,
    @SerialName("ms") MS,
}
