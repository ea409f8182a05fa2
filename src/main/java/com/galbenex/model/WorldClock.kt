/*
 * Serializable pairing of a city label with its timezone string.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class WorldClock(
    val city: String,
    val timezone: String,
)
