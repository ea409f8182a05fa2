package com.galbenex.sync

/**
 * Expectations a signed payload is verified against.
 */
data class VerifyExpectation(
    val deviceId: String,
    val tenantId: String?,
    val minVersion: Long = 0,
    val nowMs: Long = System.currentTimeMillis(),
    val checkExpiry: Boolean = true
)
