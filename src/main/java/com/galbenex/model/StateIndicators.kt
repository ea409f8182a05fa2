/*
 * Serializable enum written as the lowercase strings "icon" and "none".
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StateIndicators {
    @SerialName("icon") ICON,
    @SerialName("none") NONE
}
