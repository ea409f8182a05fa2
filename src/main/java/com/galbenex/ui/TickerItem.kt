package com.galbenex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.galbenex.sensor.ValueState

/**
 * One card in the bottom fact bar. The defaults give a live, normal-size, single-line card that
 * shrinks instead of wrapping, so only icon, tint and text must be set.
 */
data class TickerItem(
    val icon: ImageVector,
    val tint: Color,
    val text: String,
    /**
     * The acquisition state of the underlying value. A trust glyph is shown for
     * anything but [ValueState.LIVE]/[ValueState.DEMO].
     */
    val state: ValueState = ValueState.LIVE,
    /**
     * False when the bar already shows this card's state another way, so it is not
     * marked twice.
     */
    val showState: Boolean = true,
    /**
     * Relative importance in the bottom bar's stream; 1 = normal text size.
     */
    val scale: Float = 1f,
    /**
     * True when the text may wrap instead of being shrunk to the slot width.
     */
    val wrap: Boolean = false,
    /**
     * Lines this item may use on the bottom stream.
     */
    val lines: Int = 1,
)
