/*
 * Converts Celsius and km/h readings into the configured temperature and wind units and renders
 * them as short strings, alongside compass-sector and clock-pattern helpers. Temperature text
 * flows from temperatureText to temperatureNumber to temperature, then through the private rounded
 * to one decimal, then through number, which drops a trailing .0. Numbers and clock patterns use
 * Locale.US, so the decimal point stays a dot whatever the device locale.
 */
package com.galbenex.sensor

import com.galbenex.model.TemperatureUnit
import com.galbenex.model.TimeFormat
import com.galbenex.model.UnitsConfig
import com.galbenex.model.WindUnit
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatting helpers for units and times. */
object Units {
    fun temperature(celsius: Double, unit: TemperatureUnit): Double =
        if (unit == TemperatureUnit.FAHRENHEIT) 9.0 * celsius / 5.0 + 32.0 else celsius

    fun symbol(unit: TemperatureUnit): String =
        if (unit == TemperatureUnit.FAHRENHEIT) "°F" else "°C"

    fun number(value: Double): String {
        val whole = value % 1.0 == 0.0
        return if (whole) "%.0f".format(Locale.US, value) else "%.1f".format(Locale.US, value)
    }

    /**
     * Rounding first lets number see whole values, so 21.96 rounds to 22.0 and prints "22", not
     * "22.0".
     */
    fun temperatureNumber(celsius: Double, units: UnitsConfig): String =
        number(rounded(temperature(celsius, units.temperature)))

    fun temperatureText(celsius: Double, units: UnitsConfig): String {
        return temperatureNumber(celsius, units) + symbol(units.temperature)
    }

    /** Whole-degree low/high range in the configured unit. */
    fun temperatureRangeText(minCelsius: Double, maxCelsius: Double, units: UnitsConfig): String {
        // Math.round rounds halves up, so -3.5 °C and 1.6 °C give "-3° / 2°C", and only the high
        // end carries the unit symbol.
        fun part(c: Double) =
            number(Math.round(temperature(c, units.temperature)).toDouble())
        return "${part(minCelsius)}° / ${part(maxCelsius)}${symbol(units.temperature)}"
    }

    fun wind(kmh: Double, unit: WindUnit): Double = when (unit) {
        WindUnit.KMH -> kmh
        WindUnit.MPH -> kmh / 1.609344
        WindUnit.MS -> kmh / 3.6
    }

    fun windSymbol(unit: WindUnit, lang: String = "en"): String {
        // Only "bg" selects Cyrillic labels; any other lang yields the English ones.
        val bg = lang == "bg"
        return when (unit) {
            WindUnit.KMH -> if (bg) "км/ч" else "km/h"
            WindUnit.MPH -> if (bg) "мили/ч" else "mph"
            WindUnit.MS -> if (bg) "м/с" else "m/s"
        }
    }

    /** Wind value + unit symbol: "5 km/h", "3.1 m/s". */
    fun windText(kmh: Double, units: UnitsConfig, lang: String = "en"): String {
        val converted = wind(kmh, units.windSpeed)
        // m/s keeps one decimal, so 11 km/h is 3.055… m/s and prints "3.1 m/s"; km/h and mph print
        // whole numbers, e.g. 20 km/h gives "12 mph".
        val figure = if (units.windSpeed == WindUnit.MS) {
            number(Math.round(converted * 10.0) / 10.0)
        } else {
            Math.round(converted).toString()
        }
        return "$figure ${windSymbol(units.windSpeed, lang)}"
    }

    /** 8-point compass-sector index for a bearing in degrees (0 = N, 2 = E, …). */
    fun compassIndex(degrees: Double): Int =
        Math.floorMod(Math.round(degrees / 45.0).toInt(), 8)

    fun clockFormatter(format: TimeFormat): DateTimeFormatter =
        DateTimeFormatter.ofPattern(
            if (format == TimeFormat.H12) "h:mm a" else "HH:mm",
            Locale.US
        )

    // One decimal place, rounding halves up.
    private fun rounded(value: Double): Double =
        Math.round(value * 10.0) / 10.0
}
