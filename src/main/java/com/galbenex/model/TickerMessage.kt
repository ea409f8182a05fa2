/*
 * Pairs localized ticker text with an optional validity window.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Both bounds are nullable strings defaulting to null.
 */
@Serializable
data class TickerMessage(
    val text: LocalizedText,
    val validFrom: String? = null,
    val validUntil: String? = null
)
