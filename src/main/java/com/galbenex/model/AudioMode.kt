/*
 * Enumerates audio modes, serialized as the lowercase names "mute" and "enabled".
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AudioMode {
    @SerialName("mute")
    MUTE,
    @SerialName("enabled")
    ENABLED,
}
