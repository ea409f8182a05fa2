/*
 * Serializable notice with localized text and an optional until string, null when omitted.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ZoneNotice(
    val text: LocalizedText,
    val until: String? = null,
)
