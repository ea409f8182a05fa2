package com.galbenex.ui

import kotlin.math.roundToInt

/**
 * The design canvas: layouts are sized against a fixed short edge of
 * [SHORT_EDGE] dp, independent of the display's pixel size.
 */
object DesignCanvas {
    /** The design's short edge in dp. */
    const val SHORT_EDGE = 540

    /** Height used when no density can be derived. */
    const val LANDSCAPE_HEIGHT = 540

    /** Pixels per design dp for a measured [widthPx]x[heightPx], or null
     *  when either axis is not positive. */
    fun density(widthPx: Int, heightPx: Int): Float? {
        // The shorter axis is matched to SHORT_EDGE, so portrait and landscape share one density.
        val referenceDp = minOf(widthPx, heightPx)
        if (referenceDp <= 0) return null
        // Example: 1920x1080 gives 1080/540 = 2.0, so height is 540; 1080x1920 gives height 960.
        return referenceDp / SHORT_EDGE.toFloat()
    }

    /** The height in design dp — [heightPx]/[density], or
     *  [LANDSCAPE_HEIGHT] when the measured size is degenerate. */
    fun height(widthPx: Int, heightPx: Int): Int =
        density(widthPx, heightPx)?.let { (heightPx / it).roundToInt() }
            ?: LANDSCAPE_HEIGHT
}
