package com.galbenex.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

/** Height of the design canvas in design dp, as [DesignCanvas.height] gives it for the window. */
val LocalCanvasHeight = compositionLocalOf { DesignCanvas.LANDSCAPE_HEIGHT }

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
        val shortEdgePx = minOf(widthPx, heightPx)
        if (shortEdgePx <= 0) return null
        // Example: 1920x1080 gives 1080/540 = 2.0, so height is 540; 1080x1920 gives height 960.
        return shortEdgePx / SHORT_EDGE.toFloat()
    }

    /** The height in design dp — [heightPx]/[density], or
     *  [LANDSCAPE_HEIGHT] when the measured size is degenerate. */
    fun height(widthPx: Int, heightPx: Int): Int =
        density(widthPx, heightPx)?.let { (heightPx / it).roundToInt() }
            ?: LANDSCAPE_HEIGHT
}

/**
 * Lays [content] out on the design canvas: the measured window gets the [DesignCanvas.density],
 * and [LocalCanvasHeight] its height in design dp.
 */
@Composable
fun DesignCanvasHost(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        val density = LocalDensity.current
        CompositionLocalProvider(
            LocalDensity provides (DesignCanvas.density(w, h)?.let { Density(it, density.fontScale) } ?: density),
            LocalCanvasHeight provides DesignCanvas.height(w, h),
        ) { content() }
    }
}
