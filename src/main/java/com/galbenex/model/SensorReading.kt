package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * A single sensor reading for one zone.
 */
@Serializable
data class SensorReading(
    val zoneId: String,
    val waterTemp: Double? = null,
    val airTemp: Double? = null,
    val humidity: Double? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isStale: Boolean = false,
    val isManual: Boolean = false
)
