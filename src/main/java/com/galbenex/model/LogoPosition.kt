/*
 * Two logo corners, serialized as "top-left" and "top-right" rather than their constant names.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LogoPosition {
    @SerialName("top-left") TOP_LEFT,
    @SerialName("top-right") TOP_RIGHT
}
