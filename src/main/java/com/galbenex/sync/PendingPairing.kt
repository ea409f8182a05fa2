package com.galbenex.sync

/** A pairing in progress: its id, the code shown to the operator and when it expires. */
data class PendingPairing(val pairingId: String, val code: String, val expiresAt: Long)
