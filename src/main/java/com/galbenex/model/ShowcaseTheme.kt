package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * The visual theme for the showcase: a [preset] plus an optional [accent] override.
 */
@Serializable
data class ShowcaseTheme(
    val preset: ThemePreset = ThemePreset.ELEGANT_DARK,
    val accent: String? = null,
)
