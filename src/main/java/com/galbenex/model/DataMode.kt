/*
 * Enumerates data modes, serialized as the lowercase names "auto" and "demo".
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataMode {
    @SerialName("auto")
    AUTO,
    @SerialName("demo")
    DEMO,
}
