package com.galbenex.ui

/** App settings that the venue config does not carry. */
object AppConfig {
    /** Seconds one round of the ticker's pages takes; each page gets an equal slice. */
    const val tickerPageSeconds = 12L
}
