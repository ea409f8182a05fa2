package com.galbenex.pop

/** Everything known when a frame starts, captured before playback begins. */
data class OpenPop(
    val eventId: String,
    val screenType: String,
    val creativeId: String?,
    val mediaSha256: String?,
    val advertiserId: String?,
    val startMs: Long,
    val plannedDurationMs: Long?,
    val impressionsMultiplier: Double = 1.0,
)
