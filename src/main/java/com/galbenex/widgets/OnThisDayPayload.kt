package com.galbenex.widgets

/**
 * A historical event and, when known, its year.
 */
data class OnThisDayPayload(
    val text: String,
    val year: Int?,
)
