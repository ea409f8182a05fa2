/*
 * Serializable price data whose fields all default to null, so any key may be absent when
 * decoding.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class Price(
    val amount: Double? = null,
    val was: Double? = null,
    val wasStyle: String? = null,
    val bubble: Boolean? = null,
    val currency: String? = null,
    val text: String? = null
)
