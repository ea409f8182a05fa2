/*
 * Serializable poster setting whose layout string falls back to "full" when absent.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ShowcasePoster(
    val layout: String = "full"
)
