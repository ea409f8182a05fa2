package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Typed content model for the showcase renderer.
 *
 * Only [template] is required; every other field has a default, so a blob that
 * omits them still decodes.
 */
@Serializable
data class ShowcaseContent(
    val template: ShowcaseTemplate,
    val templateVersion: Int = 1,
    val title: LocalizedText? = null,
    val subtitle: LocalizedText? = null,
    val badge: LocalizedText? = null,
    val footer: LocalizedText? = null,
    val qr: QrConfig? = null,
    val wifi: WifiConfig? = null,
    val theme: ShowcaseTheme = ShowcaseTheme(),
    val pagination: ShowcasePagination = ShowcasePagination(),
    val digest: Boolean = false,
    val countdown: Boolean = false,
    val poster: ShowcasePoster? = null,
    /**
     * A missing key decodes to an empty list via the property default below.
     */
    val sections: List<ShowcaseSection> = emptyList(),
)
