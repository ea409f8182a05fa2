package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Source of weather data; serialized as "manual" / "open-meteo".
 */
@Serializable
enum class WeatherProvider {
    /**
     * Serialized values use these strings, so renaming constants stays compatible.
     */
    @SerialName("manual") MANUAL,
    @SerialName("open-meteo") OPEN_METEO,
}
