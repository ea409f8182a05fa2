package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Both colors default to null, so either may be missing from the input.
 */
@Serializable
data class BrandColors(
    val primary: String? = null,
    val secondary: String? = null,
)
