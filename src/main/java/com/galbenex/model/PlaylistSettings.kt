/*
 * Serializable playlist options: three nullable fields default to null, and the
 * consecutive-external cap defaults to one.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistSettings(
    val presetMode: PresetMode? = null,
    val targetLoopSeconds: Int? = null,
    val externalAdsSharePercent: Int? = null,
    val maxConsecutiveExternal: Int = 1
)
