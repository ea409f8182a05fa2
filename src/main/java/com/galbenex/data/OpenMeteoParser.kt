/*
 * Builds the Open-Meteo forecast URL for a location and turns its JSON reply into WeatherData.
 * Numeric weather codes are reduced to icon keys, and those keys look up English and Bulgarian
 * labels. The reply gives the current temperature and code, plus up to three following days taken
 * from the daily arrays.
 */
package com.galbenex.data

import com.galbenex.model.ForecastDay
import com.galbenex.model.WeatherData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object OpenMeteoParser {
    /**
     * Asks for four days: index 0 is today, and indices 1 to 3 become the forecast.
     */
    fun endpoint(latitude: Double, longitude: Double): String =
        "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude" +
            "&current=temperature_2m,cloud_cover,precipitation,weather_code" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
            "&forecast_days=4&timezone=auto"

    /**
     * Unlisted codes fall back to "cloudy", so every result is a key in both EN and BG, and the
     * getValue lookups in parse never throw.
     */
    fun iconForCode(code: Int): String = when (code) {
        0 -> "sunny"
        1, 2 -> "partly-cloudy"
        3, 45, 48 -> "cloudy"
        in 51..67, in 80..82 -> "rain"
        in 71..77, 85, 86 -> "snow"
        in 95..99 -> "storm"
        else -> "cloudy"
    }

    private val EN = mapOf("sunny" to "Sunny", "partly-cloudy" to "Partly cloudy", "cloudy" to "Cloudy", "rain" to "Rain", "snow" to "Snow", "storm" to "Thunderstorm")
    private val BG = mapOf("sunny" to "Слънчево", "partly-cloudy" to "Частично облачно", "cloudy" to "Облачно", "rain" to "Дъжд", "snow" to "Сняг", "storm" to "Гръмотевична буря")

    /**
     * A reply without "current", "daily" or one of the daily arrays throws from getValue.
     */
    fun parse(city: String, body: String): WeatherData {
        val root = Json.parseToJsonElement(body).jsonObject
        val current = root.getValue("current").jsonObject
        val daily = root.getValue("daily").jsonObject
        val temps = daily.getValue("temperature_2m_min").jsonArray
        val maxes = daily.getValue("temperature_2m_max").jsonArray
        val codes = daily.getValue("weather_code").jsonArray
        val icon = iconForCode(current.getValue("weather_code").jsonPrimitive.intOrNull ?: 0)
        // Skips today at index 0, keeps at most three days labelled "+1" to "+3", and turns
        // missing values into 0.
        val forecast = (1 until codes.size).take(3).map { index ->
            val icon = iconForCode(codes[index].jsonPrimitive.intOrNull ?: 0)
            ForecastDay("+$index", temps[index].jsonPrimitive.doubleOrNull ?: 0.0, maxes[index].jsonPrimitive.doubleOrNull ?: 0.0, icon)
        }
        // Rounds to one decimal place. For example, 21.37 becomes 213.7, rounds to 214, and gives
        // 21.4.
        return WeatherData(city, Math.round((current.getValue("temperature_2m").jsonPrimitive.doubleOrNull ?: 0.0) * 10) / 10.0, EN.getValue(icon), BG.getValue(icon), icon, forecast)
    }
}
