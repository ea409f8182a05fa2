package com.galbenex.data

import com.galbenex.model.VenueConfig
import com.galbenex.ui.SyncSnapshot

/** Everything the diagnostics model needs, gathered as plain values. */
data class DiagnosticsInput(
    val sync: SyncSnapshot,
    val config: VenueConfig?,
    val loadError: String?,
    val nowMs: Long,
    val serverOffsetMs: Long?,
    val sourceIssues: Map<String, SourceIssue>,
    val cmsSensorIds: Set<String>?,
    /** Per-host cleartext policy. */
    val cleartextAllowed: (String) -> Boolean = { true },
    /** Runtime permissions not granted. */
    val missingPermissions: List<String> = emptyList(),
    /** Media sync skip state — null when not skipped. */
    val mediaSkipped: MediaHealth.Skipped? = null,
    /** Media uris that failed. */
    val mediaFailed: Set<String> = emptySet(),
)
