/*
 * Serializable language settings: selected codes, defaulting to bg and en, plus a 10-second
 * default interval.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class LanguageConfig(
    val selected: List<String> = listOf("bg", "en"),
    val rotationSeconds: Int = 10
)
