/*
 * Holds one playlist entry as an immutable serializable value: a required screen type plus
 * optional media, timing, text, scheduling, sponsorship, widget and display settings.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Only type lacks a default, so decoding requires it; other missing keys take their defaults, e.g.
 * an entry with just a type yields enabled true, priorityWeight 1, orientation "any", fit "fill".
 */
@Serializable
data class PlaylistItem(
    val type: ScreenType,
    val zoneId: String? = null,
    val media: String? = null,
    val duration: Int? = null,
    val title: LocalizedText? = null,
    val message: LocalizedText? = null,
    val badge: String? = null,
    val enabled: Boolean = true,
    val validFrom: String? = null,
    val validUntil: String? = null,
    val schedule: Schedule? = null,
    val sponsored: Boolean = false,
    val advertiser: String? = null,
    val creativeId: String? = null,
    val priorityWeight: Int = 1,
    val crossPromoEnabled: Boolean = false,
    val enabledWidgets: List<String> = emptyList(),
    val widgetFrequencyLoops: Int? = null,
    val widgets: List<String> = emptyList(),
    val widgetFrequency: String? = null,
    val orientation: String = "any",
    val clean: Boolean = false,
    val hideLogo: Boolean = false,
    val hideTicker: Boolean = false,
    val fit: String = "fill",
    val language: String? = null,
    val showcase: ShowcaseContent? = null
)
