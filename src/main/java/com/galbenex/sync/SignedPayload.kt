package com.galbenex.sync

/**
 * The decoded payload of a signed config. [media] and [note] default to empty when absent.
 */
data class SignedPayload(
    val tenantId: String,
    val deviceId: String,
    val version: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val configHash: String,
    val media: List<MediaRef> = emptyList(),
    val note: String = "",
)
