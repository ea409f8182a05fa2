/*
 * Sensor API settings, each with a default value.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Decoding fills missing fields from these defaults.
 */
@Serializable
data class SensorApiConfig(
    val baseUrl: String? = null,
    val pollSeconds: Int = 10,
    val timeoutSeconds: Int = 5
)
