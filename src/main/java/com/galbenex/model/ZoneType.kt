/*
 * Serializable zone kinds, each encoded as its lowercase name when serialized or parsed.
 */
package com.galbenex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ZoneType {
    @SerialName("pool") POOL,
    @SerialName("jacuzzi") JACUZZI,
    @SerialName("sauna") SAUNA,
    @SerialName("steam") STEAM,
    @SerialName("contrast") CONTRAST,
    @SerialName("room") ROOM,
    @SerialName("other") OTHER
}
