package com.galbenex.widgets

/**
 * A short quotation and its attribution.
 */
data class QuotePayload(
    val text: String,
    val author: String,
)
