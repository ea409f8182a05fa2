/*
 * Holds the known widget identifiers as compile-time string constants.
 */
package com.galbenex.widgets

/**
 * Bilinen widget'ların kimlikleri.
 */
object WidgetIds {
    /**
     * Each value here repeats its constant's name exactly.
     */
    const val ON_THIS_DAY = "ON_THIS_DAY"
    const val TRIVIA = "TRIVIA"
    const val QUOTES = "QUOTES"
    const val NAME_DAYS = "NAME_DAYS"
    const val NEWS_TICKER = "NEWS_TICKER"
    const val FX_RATES = "FX_RATES"
}
