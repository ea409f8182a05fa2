package com.galbenex.sync

/** Connection and signing details of a paired device. */
data class SyncIdentity(
    val baseUrl: String,
    val deviceId: String,
    val token: String,
    val tenantId: String,
    val signingKey: String,
)
