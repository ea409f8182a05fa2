package com.galbenex.pop

/** The persistence operations of the PoP log, abstracted off [PopDao] so fakes need not touch Room. */
interface PopStore {
    fun open(e: OpenPop): Long
    fun close(id: Long, endIso: String, actualMs: Long, status: PopStatus)
    fun orphanIds(): List<Long>
    fun pending(limit: Int): List<PopEvent>
    fun pendingCount(): Int
    /**
     * Keyed by eventId, the id the server returns in acked and rejected.
     */
    fun deleteByEventIds(eventIds: List<String>)
}
