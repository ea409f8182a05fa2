/*
 * Models each pairing poll result as approved with device credentials and an optional signing key,
 * still pending, or expired.
 */
package com.galbenex.sync

/**
 * Outcome of one pairing poll.
 */
sealed interface PairingPoll {
    data class Approved(
        val deviceId: String,
        val token: String,
        val tenantId: String,
        val signingKey: String? = null,
    ) : PairingPoll
    data object Pending : PairingPoll
    data object Expired : PairingPoll
}
