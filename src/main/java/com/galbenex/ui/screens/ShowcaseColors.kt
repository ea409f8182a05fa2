package com.galbenex.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import com.galbenex.ui.theme.Contrast

/**
 * The colors a showcase screen paints with. The inks for the accent are
 * derived from [accent] and [panel].
 */
data class ShowcaseColors(
    val accent: Color,
    val text: Color,
    val secondary: Color,
    val panel: Color
) {
    /** Ink for content painted on the accent. */
    val onAccent: Color = Contrast.onColor(accent)

    /** The accent as text readable on [panel]. */
    val accentText: Color = Contrast.textOn(accent, panel)

    /** A drop shadow behind [accentText], only when that ink is light. */
    val accentHalo: Shadow? = if (Contrast.isLight(accentText)) {
        // Light ink gets a dark halo, shifted 2 down and blurred 6, so it stays legible.
        Shadow(color = Color.Black.copy(alpha = 0.55f), offset = Offset(0f, 2f), blurRadius = 6f)
    } else {
        // Dark ink gets no halo, so this stays null.
        null
    }
}
