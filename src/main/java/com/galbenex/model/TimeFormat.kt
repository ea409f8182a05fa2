/*
 * Clock display format, serialized under short labels.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TimeFormat {
    /**
     * JSON uses "24h" here rather than the constant name H24.
     */
    @SerialName("24h") H24,
    @SerialName("12h") H12
}
