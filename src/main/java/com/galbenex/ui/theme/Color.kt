package com.galbenex.ui.theme

import androidx.compose.ui.graphics.Color

// Light theme
val LightBackground = Color(0xFFEFE6D8)
val LightCardBackground = Color(0xFFFFFFFF) // White
val LightPrimaryText = Color(0xFF2C3E50) // Dark slate
val LightSecondaryText = Color(0xFF7F8C8D) // Grey

// Dark theme
val DarkBackground = Color(0xFF0A1128)
/**
 * Alpha 0x1A (26/255, about 10%): the visible card tone depends on what lies behind it.
 */
val DarkCardBackground = Color(0x1AFFFFFF) // Translucent White (10%)
val DarkPrimaryText = Color(0xFFFFFFFF) // Pure White
val DarkSecondaryText = Color(0xFFA0A0A0) // Light Grey

// Accents
val accentOrange = Color(0xFFFF9F43) // Orange
val accentGreen = Color(0xFF10AC84) // Green
