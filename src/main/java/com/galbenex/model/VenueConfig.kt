package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * One screen's runtime configuration: global settings, zones and playlist.
 */
@Serializable
data class VenueConfig(
    val version: Int,
    val global: GlobalConfig,
    val zones: Map<String, ZoneConfig>,
    val playlist: List<PlaylistItem>,
)
