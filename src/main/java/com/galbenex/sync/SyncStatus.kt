package com.galbenex.sync

/** Snapshot of sync/provisioning state. */
data class SyncStatus(
    val serverUrl: String,
    val deviceId: String?,
    val tenantId: String?,
    val configVersion: Long?,
    val pairingCode: String?,
    val pairingExpiresAt: Long?,
    // validity window of the currently applied config
    val issuedAt: Long? = null,
    val expiresAt: Long? = null,
    /** Reason sync is waiting or idle, if any. */
    val note: String? = null,
    /** Hash of the applied config. */
    val configHash: String? = null
)
