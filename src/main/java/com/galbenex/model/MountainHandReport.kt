package com.galbenex.model

/**
 * A hand-filed mountain report: how many lifts and pistes are open, the avalanche danger and a
 * free-text note.
 *
 * Every field except [atMs] is optional, so a report may carry a single fact. `atMs` is when the
 * report was filed.
 */
data class MountainHandReport(
    val atMs: Long,
    val liftsOpen: Int? = null,
    val liftsTotal: Int? = null,
    val pistesOpen: Int? = null,
    val pistesTotal: Int? = null,
    /** Reported avalanche danger level. */
    val avalanche: Int? = null,
    val note: String? = null,
)
