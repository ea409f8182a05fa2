/*
 * Serializable pair of a required url and an optional localized label that defaults to null.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class QrConfig(
    val url: String,
    val label: LocalizedText? = null
)
