package com.galbenex.pop

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the on-device proof-of-play log.
 * Opens as `INTERRUPTED` and is closed later with its final status.
 *
 * `eventId` identifies the row across the sync boundary; acknowledged rows are
 * deleted by it.
 */
@Entity(tableName = "pop_events")
data class PopRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventId: String,
    val screenType: String,
    val creativeId: String?,
    val mediaSha256: String?,
    val advertiserId: String?,
    val startTime: String,
    val endTime: String?,
    val plannedDurationMs: Long?,
    val actualDurationMs: Long?,
    val status: String,
    val impressionsMultiplier: Double,
)
