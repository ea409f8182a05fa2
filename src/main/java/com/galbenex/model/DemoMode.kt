/*
 * Enumerates demo modes, serialized as the lowercase names "wave" and "random".
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DemoMode {
    @SerialName("wave")
    WAVE,
    @SerialName("random")
    RANDOM,
}
