package com.galbenex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    background = LightBackground,
    surface = LightCardBackground,
    onBackground = LightPrimaryText,
    onSurface = LightPrimaryText,
    onSurfaceVariant = LightSecondaryText,
)

private val DarkColors = darkColorScheme(
    background = DarkBackground,
    surface = DarkCardBackground,
    onBackground = DarkPrimaryText,
    onSurface = DarkPrimaryText,
    onSurfaceVariant = DarkSecondaryText,
)

/**
 * The app's Material theme: the dark or light scheme from the palette in Color.kt.
 * [com.galbenex.ui.isDarkTheme] reads the choice back from the background.
 */
@Composable
fun GalbeNexTheme(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
