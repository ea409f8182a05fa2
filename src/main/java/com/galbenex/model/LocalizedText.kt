/*
 * Serializable text with one string for bg and one for en; either may be absent when decoding.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalizedText(
    val bg: String = "",
    val en: String = ""
)
