/*
 * Serializable manual value whose mode defaults to FALLBACK and validUntil to null when omitted.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class ManualEntry(
    val value: Double,
    val mode: ManualMode = ManualMode.FALLBACK,
    val validUntil: Long? = null
)
