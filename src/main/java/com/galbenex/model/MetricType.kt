/*
 * Serializable enum of the three metric kinds.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MetricType {
    /**
     * Each constant serializes under its SerialName string, such as waterTemp, rather than its
     * constant name.
     */
    @SerialName("waterTemp") WATER_TEMP,
    @SerialName("airTemp") AIR_TEMP,
    @SerialName("humidity") HUMIDITY
}
