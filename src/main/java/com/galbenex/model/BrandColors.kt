package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Both colors default to null, so either may be missing from the input.
 */
@Serializable
data class BrandColors(
    val primary: String? = null,
    val secondary: String? = null,
    /** Ferry link text for the weather-details transport card; null leaves the card bare. */
    val ferry: String? = null,
)
