package com.galbenex.ui

import com.galbenex.sync.SyncStatus

/**
 * Point-in-time sync state for display; the defaults describe an unconfigured device.
 */
data class SyncSnapshot(
    val kind: SyncKind = SyncKind.NOT_CONFIGURED,
    val detail: String? = null,
    val lastAttemptMs: Long? = null,
    val lastSuccessMs: Long? = null,
    /** Raw server status, if known. */
    val status: SyncStatus? = null,
    /** Short fingerprint of the key for display; never the key itself. */
    val keyFingerprint: String? = null,
)
