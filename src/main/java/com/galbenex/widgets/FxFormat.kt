package com.galbenex.widgets

import java.util.Locale
import kotlin.math.abs

/**
 * Rate formatting that follows the display language: Bulgarian uses a decimal comma, others a point.
 */
object FxFormat {
    /** 2 decimals for rates of 10 and above, 4 below. */
    fun rate(v: Double, lang: String): String {
        // Locale.US pins the point, so the replace swaps exactly one separator whatever the device
        // locale; 12.345 becomes "12.35", or "12,35" in Bulgarian.
        val plain = if (v >= 10.0) "%.2f".format(Locale.US, v) else "%.4f".format(Locale.US, v)
        return plain.replace('.', sep(lang))
    }

    /** Decimal separator: `,` for Bulgarian, else `.`. */
    private fun sep(lang: String): Char = if (lang == "bg") ',' else '.'

    /** Direction of a one-day move. */
    enum class Trend { UP, DOWN, FLAT }

    /** A near-zero move (under 0.005) reads as flat, anything else follows its sign. */
    fun trend(change: Double?): Trend = when {
        // The abs check keeps small drops flat too: -0.004 gets no arrow and reads "0.00%".
        change == null || abs(change) < 0.005 -> Trend.FLAT
        change > 0 -> Trend.UP
        else -> Trend.DOWN
    }

    /**
     * Move as a percentage with a direction arrow, e.g. `▲ 0,12%`. Null when there is no change.
     * The decimal separator follows the language.
     */
    fun change(change: Double?, lang: String): String? {
        if (change == null) return null
        val arrow = when (trend(change)) {
            Trend.UP -> "▲ "
            Trend.DOWN -> "▼ "
            Trend.FLAT -> ""
        }
        return arrow + "%.2f".format(Locale.US, abs(change)).replace('.', sep(lang)) + "%"
    }

    /**
     * Maps a series to 0..1 chart points, 0 = top. Empty when there are fewer than two values.
     */
    fun points(history: List<Double>): List<Pair<Float, Float>> {
        if (history.size < 2) return emptyList()
        val lo = history.min()
        val hi = history.max()
        // A flat series has zero range; 1.0 avoids dividing by zero and puts every point at y = 1,
        // the bottom.
        val range = (hi - lo).takeIf { it > 0 } ?: 1.0
        return history.mapIndexed { i, v ->
            i.toFloat() / (history.size - 1) to (1f - ((v - lo) / range)).toFloat()
        }
    }
}
