/*
 * Serializable day list with optional from and to strings; every field has a default.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    val days: List<Int> = emptyList(),
    val from: String? = null,
    val to: String? = null,
)
