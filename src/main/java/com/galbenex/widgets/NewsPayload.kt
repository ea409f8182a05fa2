package com.galbenex.widgets

/**
 * Headlines to show.
 */
data class NewsPayload(
    val headlines: List<String>,
)
