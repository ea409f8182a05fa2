package com.galbenex.model

/**
 * Map any weather icon token to its canonical condition name.
 */
fun canonicalWeather(icon: String): String {
    // Matching ignores case; any unknown or empty token, such as "fog", becomes "cloudy", which
    // weatherFallbacks returns alone.
    return when (icon.lowercase()) {
        "sunny", "sun", "clear" -> "sunny"
        "partly-cloudy", "partly", "cloudy-sun" -> "partly-cloudy"
        "rain", "rainy", "drizzle" -> "rain"
        "snow", "snowy" -> "snow"
        "storm", "thunderstorm" -> "storm"
        else -> "cloudy"
    }
}

/**
 * Fallback ordering when a specific weather asset is missing.
 */
internal fun weatherFallbacks(condition: String): List<String> = when (condition) {
    "partly-cloudy" -> listOf("partly-cloudy", "cloudy", "sunny")
    "rain" -> listOf("rain", "cloudy")
    "snow" -> listOf("snow", "cloudy")
    "storm" -> listOf("storm", "rain", "cloudy")
    else -> listOf(condition)
}
