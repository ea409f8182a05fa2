package com.galbenex.sync

/** A persisted config envelope with its version and optional ETag. */
data class StoredConfig(val envelopeText: String, val version: Long, val etag: String?)
