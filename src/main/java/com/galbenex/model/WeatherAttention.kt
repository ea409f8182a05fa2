package com.galbenex.model

/**
 * A weather condition that needs attention, with its kind and level.
 */
data class WeatherAttention(
    val kind: String,
    val level: AttentionLevel,
)
