/*
 * Serializable section with an optional title and QR config; its items list defaults to empty.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ShowcaseSection(
    val title: LocalizedText? = null,
    val qr: QrConfig? = null,
    val items: List<ShowcaseItem> = emptyList()
)
