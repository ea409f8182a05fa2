package com.galbenex.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * WCAG 2.x contrast math, used to pick readable ink (text / icons / outlines)
 * on customer-configured accent colors (primary/secondary palette).
 */
object Contrast {

    /** WCAG AA minimum for body text / normal UI. */
    const val MIN_RATIO = 4.5

    /**
     * 0xFFFFFFFF is a Long literal; toInt gives -1, which is packed opaque white.
     */
    private const val WHITE = 0xFFFFFFFF.toInt()
    val INK = Color(0xFF1A1206) // single reused dark ink

    /** Relative luminance of an opaque sRGB color (alpha ignored). 0 = black, 1 = white. */
    fun luminance(argb: Int): Double {
        fun ch(v: Int): Double {
            val c = v / 255.0
            // sRGB linearization. For example, channel 128 → 0.502 → ≈ 0.216.
            return if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        val r = ch((argb shr 16) and 0xFF)
        val g = ch((argb shr 8) and 0xFF)
        val b = ch(argb and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio in [1, 21]. */
    fun ratio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = max(la, lb)
        val lo = min(la, lb)
        // The +0.05 keeps black from dividing by zero. White on black gives 1.05/0.05 = 21, and
        // equal colors give 1.
        return (hi + 0.05) / (lo + 0.05)
    }

    /**
     * Readable ink color (packed ARGB int) for content drawn on a [background]
     * fill: the dark [INK] or white, whichever contrasts more with it.
     */
    fun onColorArgb(background: Int): Int {
        val ink = INK.toArgbInt()
        // On a tie, white is chosen.
        return if (ratio(background, ink) > ratio(background, WHITE)) ink else WHITE
    }

    /**
     * "Readable ink" for an [accent] drawn on the card [panel] (icons / outlines /
     * labels).
     *
     * An accent that already clears [MIN_RATIO] against the panel is returned
     * unchanged. Otherwise it is converted to HSL and its lightness is stepped
     * (darker on a light panel, lighter on a dark one), re-checking contrast each
     * step. When darkening, yellow hues (38–70°) are also shifted toward 30°.
     * Stops when contrast is reached or lightness hits 0 or 1, after at most 50 steps.
     */
    fun textOnArgb(accent: Int, panel: Int): Int {
        if (ratio(accent, panel) >= MIN_RATIO) return accent // already readable → keep hue

        // HSL triple: hue 0–360, sat 0–1, lit 0–1.
        var (h, s, l) = hsl(accent)
        // A panel luminance above 0.18 counts as light, so the accent darkens; otherwise it
        // lightens.
        val darken = luminance(panel) > 0.18

        repeat(50) { // cap iterations so we can never become infinite
            l = if (darken) max(l - 0.02, 0.0) else min(l + 0.02, 1.0)
            // Hue moves 1.5° per step and stops at 30°, and only while darkening.
            if (darken && h in 38.0..70.0) h = max(h - 1.5, 30.0) // shift yellow hues toward orange
            val candidate = fromHsl(h, s, l)
            if (ratio(candidate, panel) >= MIN_RATIO) return candidate
            // Returning at the clamp means the result can still be below MIN_RATIO, and the same
            // holds after the loop.
            if (l <= 0.0 || l >= 1.0) return candidate // lightness can't move further
        }
        return fromHsl(h, s, l) // after 50 steps we've pushed as far as possible
    }

    /** Convenience: [onColorArgb] for Compose [Color]. */
    fun onColor(background: Color): Color =
        Color(onColorArgb(background.toArgbInt()))

    /** Convenience: [textOnArgb] for Compose [Color]. */
    fun textOn(accent: Color, panel: Color): Color =
        Color(textOnArgb(accent.toArgbInt(), panel.toArgbInt()))

    /** True when a color is light enough that content on it should be dark. */
    fun isLight(c: Color): Boolean = luminance(c.toArgbInt()) > 0.4

    // Opaque ARGB int (alpha forced to 0xFF).
    private fun Color.toArgbInt(): Int =
        0xFF000000.toInt() or
            ((red * 255 + 0.5f).toInt() shl 16) or
            ((green * 255 + 0.5f).toInt() shl 8) or
            (blue * 255 + 0.5f).toInt()

    // ── HSL helpers (hue 0–360, sat 0–1, lit 0–1) ─────────────────────────

    private fun hsl(argb: Int): Triple<Double, Double, Double> {
        val r = ((argb shr 16) and 0xFF) / 255.0
        val g = ((argb shr 8) and 0xFF) / 255.0
        val b = (argb and 0xFF) / 255.0
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val l = (mx + mn) / 2.0
        // Greys get hue 0 and saturation 0, so stepping changes only lightness and the result
        // stays grey.
        if (mx == mn) return Triple(0.0, 0.0, l)
        val d = mx - mn
        // Saturation is divided by the distance to the nearer lightness end, so it stays in 0–1.
        val s = if (l > 0.5) d / (2.0 - mx - mn) else d / (mx + mn)
        val h = when (mx) {
            // Adding 6 wraps a negative hue into range, e.g. when red is the maximum and g < b the
            // hue lands in 300–360.
            r -> (g - b) / d + (if (g < b) 6 else 0)
            g -> (b - r) / d + 2
            else -> (r - g) / d + 4
        } * 60.0
        return Triple(h, s, l)
    }

    private fun fromHsl(h: Double, s: Double, l: Double): Int {
        val c = (1.0 - kotlin.math.abs(2.0 * l - 1.0)) * s
        val x = c * (1.0 - kotlin.math.abs((h / 60.0) % 2.0 - 1.0))
        val m = l - c / 2.0
        // Hue is expected in [0, 360). Anything at or above 300 takes the last branch.
        val (r, g, b) = when {
            h < 60 -> Triple(c, x, 0.0)
            h < 120 -> Triple(x, c, 0.0)
            h < 180 -> Triple(0.0, c, x)
            h < 240 -> Triple(0.0, x, c)
            h < 300 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        // Channel 0–1 plus m, scaled to 0–255 (rounded half to even).
        fun to(v: Double): Int = round((v + m) * 255).toInt().coerceIn(0, 255)
        // coerceIn keeps floating-point rounding from pushing a channel outside 0–255 before
        // shifting.
        return 0xFF000000.toInt() or (to(r) shl 16) or (to(g) shl 8) or to(b)
    }
}
