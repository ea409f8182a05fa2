/*
 * Serializable ticker settings, bundling zones, screen types and messages into one value.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding may omit any field: both flags on, all lists empty.
 */
@Serializable
data class TickerConfig(
    val enabled: Boolean = true,
    val zones: List<String> = emptyList(),
    val sea: Boolean = true,
    val screenTypes: List<ScreenType> = emptyList(),
    val messages: List<TickerMessage> = emptyList()
)
