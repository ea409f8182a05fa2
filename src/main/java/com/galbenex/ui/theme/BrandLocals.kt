@file:JvmName("BrandKt")

package com.galbenex.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Brand accent color (primary) provided to the composition tree. When non-null,
 * it replaces accentOrange via [brandAccent]. null → app default.
 */
val LocalBrandAccent = compositionLocalOf<Color?> { null }

/**
 * Bottom-line fill provided to the composition tree; defaults to the same value
 * that [Brand.bottomLineFill] returns for a null secondary color.
 */
val LocalBottomLineFill = compositionLocalOf { Color(0x99000000) }

/**
 * Falls back to accentOrange when no brand accent is provided or the provided value is null.
 */
@Composable
fun brandAccent(): Color = LocalBrandAccent.current ?: accentOrange
