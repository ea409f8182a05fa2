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
        "UPDATE pop_events SET endTime = :endIso, actualDurationMs = :actualMs, " +
            "status = :status WHERE id = :id",
    )
    /**
     * Matches by row id; an unknown id updates nothing.
     */
    fun close(id: Long, endIso: String, actualMs: Long, status: String)

    /** Plays still open (no endTime), e.g. left behind by a crash. */
    @Query("SELECT id FROM pop_events WHERE endTime IS NULL")
    fun orphanIds(): List<Long>

    /** Oldest-first batch of closed plays; reading does not delete rows. */
    @Query("SELECT * FROM pop_events WHERE endTime IS NOT NULL ORDER BY id LIMIT :limit")
    fun pending(limit: Int): List<PopRow>

    @Query("DELETE FROM pop_events WHERE eventId IN (:eventIds)")
    fun deleteByEventIds(eventIds: List<String>)

    /**
     * Counts the closed rows; a play that is still open is not pending yet.
     */
    @Query("SELECT COUNT(*) FROM pop_events WHERE endTime IS NOT NULL")
    fun pendingCount(): Int
}
