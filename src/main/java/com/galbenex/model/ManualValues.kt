/*
 * Serializable holder of optional water temperature, air temperature and humidity readings, each
 * defaulting to null.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ManualValues(
    val waterTemp: Double? = null,
    val airTemp: Double? = null,
    val humidity: Double? = null
)
