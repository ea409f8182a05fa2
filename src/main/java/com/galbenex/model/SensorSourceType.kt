/*
 * Lists the possible sensor data sources; serialization writes and reads each one under its
 * lowercase SerialName.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SensorSourceType {
    @SerialName("cms") CMS,
    @SerialName("http") HTTP,
    @SerialName("mqtt") MQTT,
}
