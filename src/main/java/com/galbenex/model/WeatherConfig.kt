package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a partial serialized config still decodes; cityFor turns
 * "EN-us" into key "en" before lookup.
 */
@Serializable
data class WeatherConfig(
    val city: String = "Sofia",
    // Two-letter lowercase language code -> localized city name.
    // Missing or blank entries fall back to `city`.
    val cityNames: Map<String, String> = emptyMap(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val manualData: WeatherData? = null,
    val provider: WeatherProvider = WeatherProvider.MANUAL,
    val refreshMinutes: Int = 30,
    val details: WeatherDetailsConfig? = null,
) {
    /** City name for the given language code, falling back to [city]. */
    fun cityFor(lang: String): String =
        cityNames[lang.lowercase().take(2)]?.takeIf { it.isNotBlank() } ?: city
}
