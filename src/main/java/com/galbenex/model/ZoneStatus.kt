/*
 * Serializable zone status, each value written under a lowercase wire name.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ZoneStatus {
    /**
     * The empty string decodes to NONE, not null.
     */
    @SerialName("") NONE,
    @SerialName("maintenance") MAINTENANCE,
    @SerialName("closed") CLOSED,
    @SerialName("open") OPEN,
    @SerialName("optimal") OPTIMAL
}
