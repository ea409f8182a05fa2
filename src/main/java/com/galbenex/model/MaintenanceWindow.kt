/*
 * Serializable window holding integer days and optional from/to strings, each defaulted when
 * absent.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class MaintenanceWindow(
    val days: List<Int> = emptyList(),
    val from: String? = null,
    val to: String? = null
)
