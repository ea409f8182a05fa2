/*
 * Serializable set of three preset modes, the values PlaylistSettings.presetMode can hold.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
enum class PresetMode {
    QUICK_GLANCE,
    OPTIMAL,
    RELAXED_READING
}
