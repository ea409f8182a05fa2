package com.galbenex.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.galbenex.sensor.ValueState

// Shared trustworthiness indicator. One glyph family is used so a given ValueState
// always looks the same. Only states that ARE suspect render an icon; a live
// (or demo) value shows none — trust is signalled by the absence of a warning.

/** Tinted glyph for a trustworthiness state, or null when no marker is warranted. */
internal fun stateIcon(state: ValueState): Pair<ImageVector, Color>? = when (state) {
    // OVERRIDE and MANUAL share one glyph and color, so they look identical on screen.
    ValueState.OVERRIDE, ValueState.MANUAL -> Icons.Filled.Edit to ManualColor
    ValueState.FALLBACK -> Icons.Filled.Info to FallbackColor
    ValueState.OUTDATED -> Icons.Filled.Schedule to OutdatedColor
    ValueState.NO_DATA -> Icons.Filled.CloudOff to NoDataColor
    // This is an exhaustive when with no else, so every new ValueState must be mapped here before
    // it compiles.
    ValueState.LIVE, ValueState.DEMO -> null
}

@Composable
internal fun StateIcon(state: ValueState, size: Dp, modifier: Modifier = Modifier) {
    // LIVE and DEMO emit nothing and take no space in the layout.
    val (icon, tint) = stateIcon(state) ?: return
    // The glyph has no content description, so accessibility services skip it.
    Icon(icon, contentDescription = null, modifier = modifier.size(size), tint = tint)
}

// Distinct, readable colors per state. Manual = green, fallback = amber,
// outdated = orange, no data = red.
val ManualColor = Color(0xFF66BB6A)
val FallbackColor = Color(0xFFFFC107)
val OutdatedColor = Color(0xFFFF7043)
val NoDataColor = Color(0xFFEF5350)
