package com.galbenex.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.FilterDrama
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.galbenex.R
import com.galbenex.data.LiveDataState
import com.galbenex.model.GlobalConfig
import com.galbenex.model.WeatherData
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.ui.t
import java.util.Locale

private const val CLOCKS_CARD_NEEDED_DP = 170f
private const val CLOCK_CARD_NEEDED_DP = 340f
private var infoShowings = 0

/** Maps the weather icon key to a Material icon. */
fun weatherIcon(key: String): ImageVector = when (key.lowercase()) {
    "sun", "sunny", "clear" -> Icons.Filled.WbSunny
    "partly", "partly-cloudy", "cloudy-sun" -> Icons.Filled.FilterDrama
    "cloud", "cloudy" -> Icons.Filled.Cloud
    "overcast" -> Icons.Filled.Cloud
    "rain", "rainy" -> Icons.Filled.Grain
    "drizzle" -> Icons.Filled.Grain
    "snow", "snowy" -> Icons.Filled.AcUnit
    "storm", "thunderstorm" -> Icons.Filled.Thunderstorm
    else -> Icons.Filled.Cloud
}

/** Weather description word keyed off the [icon] key, or null when it's unknown. */
private fun weatherDescriptionRes(icon: String): Int? = when (icon.lowercase()) {
    "sun", "sunny", "clear" -> R.string.weather_sunny
    "partly", "partly-cloudy", "cloudy-sun" -> R.string.weather_partly_cloudy
    "cloud", "cloudy", "overcast" -> R.string.weather_cloudy
    "rain", "rainy", "drizzle" -> R.string.weather_rain
    "snow", "snowy" -> R.string.weather_snow
    "storm", "thunderstorm" -> R.string.weather_storm
    else -> null
}

/**
 * The weather description shown next to the big temperature. Known icon keys are translated from the
 * localized bundle; for unknown icons the provider's own text is used, preferring the Bulgarian one
 * when [lang] is "bg" and it is present.
 */
@Composable
private fun weatherDescription(lang: String, weather: WeatherData): String {
    // Known icon keys always win over the provider's text, so provider text only appears for icons
    // this mapping does not recognise; keys are matched case-insensitively.
    val res = weatherDescriptionRes(weather.icon)
    return when {
        res != null -> t(lang, res)
        // A null Bulgarian text falls back to the default provider text, so the result is never
        // null when description is non-null.
        lang == "bg" -> weather.descriptionBg ?: weather.description
        else -> weather.description
    }
}

/** Title-cases the first letter when it is lowercase. */
private fun String.capitalizeFirst(locale: Locale): String =
    if (isNotEmpty()) this[0].let { if (it.isLowerCase()) it.titlecase(locale) else it.toString() } + substring(1) else this

/**
 * How many cards the Information scroller shows for this [global] config and live payload: one base card,
 * plus weather details, air quality, two for sea conditions and the mountain condition parts when present.
 */
fun infoPageCount(
    global: GlobalConfig,
    live: LiveDataState,
    nowMs: Long,
    portrait: Boolean,
): Int {
    // The base card is always counted, so the result is at least 1.
    var n = 1
    if (ZoneValueResolver.weatherDetails(global, live, nowMs) != null) n++
    if (ZoneValueResolver.airQuality(global, live, nowMs) != null) n++
    if (ZoneValueResolver.seaConditions(global, live, nowMs) != null) n += 2
    // Mountain conditions add a variable number of cards that depends on orientation; an empty
    // parts list adds nothing.
    ZoneValueResolver.mountainConditions(global, live, nowMs)?.let { n += mountainParts(it, portrait).size }
    // For example, weather details and sea conditions present, no air quality, and three mountain
    // parts gives 1 + 1 + 2 + 3 = 7.
    return n
}
