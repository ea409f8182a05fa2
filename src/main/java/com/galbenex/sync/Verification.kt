/*
 * Outcome of verifying a signed payload: accepted with its config text, or rejected with a reason.
 */
package com.galbenex.sync

sealed interface Verification {
    data class Ok(val payload: SignedPayload, val configText: String) : Verification
    data class Rejected(val reason: String) : Verification
}
