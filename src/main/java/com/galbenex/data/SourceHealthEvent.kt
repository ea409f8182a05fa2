package com.galbenex.data

import com.galbenex.model.SensorSourceType

/** A debounced source state change, reported to the backend as an audit event. */
data class SourceHealthEvent(
    val zoneId: String,
    val source: SensorSourceType,
    val ok: Boolean,
    val reason: String,
    /** Backend sourceId, or "" for a zone-level issue; lets the operator tell two endpoints apart. */
    val sourceId: String = "",
)
