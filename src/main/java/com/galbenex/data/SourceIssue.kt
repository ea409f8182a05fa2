package com.galbenex.data

import com.galbenex.model.SensorSourceType

/** A degraded or failing data source. */
data class SourceIssue(
    val source: SensorSourceType,
    /** Short, stable reason, e.g. "timeout". */
    val reason: String,
    /** Wall-clock ms when the current failure phase started. */
    val sinceMs: Long,
)
