/*
 * Holds one serializable showcase entry in which only name is required; a missing field decodes to
 * its default, so an item is available and has no tags unless the data says otherwise.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ShowcaseItem(
    val name: LocalizedText,
    val description: LocalizedText? = null,
    val price: Price? = null,
    val meta: LocalizedText? = null,
    val tags: List<String> = emptyList(),
    val badge: LocalizedText? = null,
    val image: String? = null,
    val available: Boolean = true,
    val validFrom: String? = null,
    val validUntil: String? = null,
)
