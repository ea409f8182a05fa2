package com.galbenex.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.galbenex.model.GlobalConfig

/**
 * Brand colors from the global config, and the bottom-line fill derived from
 * the brand secondary color.
 *
 * Recoloring to the raw customer color can fail the contrast for white text on
 * top of it, so we derive a darker tint *of* the color that white still clears
 * {@link Contrast#MIN_RATIO} against.
 */
object Brand {

    /** Parses a `#RRGGBB` string into an opaque color, or null when missing or malformed. */
    fun parse(hex: String?): Color? {
        val h = hex?.trim() ?: return null
        // Only '#' plus exactly six hex digits passes, after trimming. Short or alpha forms such
        // as #RGB and #AARRGGBB give null.
        if (!h.matches(Regex("^#[0-9A-Fa-f]{6}$"))) return null
        // Alpha is forced opaque, e.g. "#336699" → 0xFF336699.
        return Color(0xFF000000L or h.substring(1).toLong(16))
    }

    /** primary (UI accent) color from brand, or null to keep the app default. */
    fun primary(global: GlobalConfig): Color? = parse(global.brand?.primary)

    /** secondary (bottom line) color from brand, or null for default. */
    fun secondary(global: GlobalConfig): Color? = parse(global.brand?.secondary)

    /**
     * Returns a fill to replace [secondary] whose contrast against pure white
     * is ≥ [Contrast.MIN_RATIO], keeping the customer hue.
     *
     * Scales the raw channels toward black in steps until white text is
     * readable on it. [secondary] == null means the default fill.
     */
    fun bottomLineFill(secondary: Color?): Color {
        secondary ?: return Color(0x99000000) // null-secondary default (translucent black)
        // Start at 45% of the raw channels, then tint darker until legible.
        var mix = 0.45f
        // Mix runs 0.45, 0.40, 0.35 and so on. Pure white at 0.45 gives luminance ≈ 0.171, ratio ≈
        // 1.05/0.221 ≈ 4.75, so it returns on the first pass.
        while (mix > 0f) {
            val fill = Color(
                red = secondary.red * mix,
                green = secondary.green * mix,
                blue = secondary.blue * mix,
            )
            if (Contrast.ratio(fill.toArgb(), android.graphics.Color.WHITE) >= Contrast.MIN_RATIO) {
                // Alpha 0.9 is applied after the check, so the ratio was measured on the opaque
                // fill.
                return fill.copy(alpha = 0.9f)
            }
            mix -= 0.05f
        }
        return Color(0xE6000000L) // safety net when no tint passed
    }
}
