package com.galbenex.pop

/** One played frame. */
data class PopEvent(
    val eventId: String,
    val screenType: String,
    val creativeId: String?,
    val mediaSha256: String?,
    val advertiserId: String?,
    val startTime: String, // ISO-8601 UTC
    val endTime: String?,
    val plannedDurationMs: Long?,
    val actualDurationMs: Long?,
    val status: PopStatus,
    val impressionsMultiplier: Double = 1.0,
)
