package com.galbenex.pop

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PopDao {

    /**
     * Returns the new row id, which the caller later passes to close.
     */
    @Insert
    fun insert(row: PopRow): Long

    /** Stamp the end of a play. */
    @Query(
        "UPDATE pop SET end_time = :endIso, actual_duration_ms = :actualMs, " +
            "status = :status WHERE id = :id",
    )
    /**
     * Matches by row id; an unknown id updates nothing.
     */
    fun close(id: Long, endIso: String, actualMs: Long, status: String)

    /** Plays still open (no end_time), e.g. left behind by a crash. */
    @Query("SELECT id FROM pop WHERE end_time IS NULL ORDER BY id")
    fun orphanIds(): List<Long>

    /** Oldest-first batch; reading does not delete rows. */
    @Query("SELECT * FROM pop ORDER BY start_time LIMIT :limit")
    fun pending(limit: Int): List<PopRow>

    @Query("DELETE FROM pop WHERE event_id IN (:eventIds)")
    fun deleteByEventIds(eventIds: List<String>)

    /**
     * Counts every row, including plays that are still open.
     */
    @Query("SELECT COUNT(*) FROM pop")
    fun pendingCount(): Int
}
