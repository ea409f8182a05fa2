/*
 * Two serializable modes, whose SerialName annotations make them serialize as lowercase "override"
 * and "fallback".
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ManualMode {
    @SerialName("override")
    OVERRIDE,
    @SerialName("fallback")
    FALLBACK
}
