/*
 * Serializable enum encoded by hyphenated lowercase names such as "elegant-dark", not constant
 * names.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ThemePreset {
    @SerialName("elegant-dark") ELEGANT_DARK,
    @SerialName("fresh-light") FRESH_LIGHT,
    @SerialName("warm") WARM
}
