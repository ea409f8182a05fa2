/*
 * Translates between the store interface and Room rows. Statuses are stored as enum names, so
 * writes use name and reads use valueOf. The open method inserts a row with no end time or actual
 * duration, close fills those in along with the outcome, and pending rebuilds PopEvent values for
 * upload.
 */
package com.galbenex.pop

/** The real [PopStore], delegating to [PopDao]. */
class RoomPopStore(private val dao: PopDao) : PopStore {

    /**
     * The start time is stored as an ISO UTC string from PopLogic.isoUtc, the same text format
     * that close receives as endIso.
     */
    override fun open(e: OpenPop): Long = dao.insert(
        PopRow(
            eventId = e.eventId,
            screenType = e.screenType,
            creativeId = e.creativeId,
            mediaSha256 = e.mediaSha256,
            advertiserId = e.advertiserId,
            startTime = PopLogic.isoUtc(e.startMs),
            endTime = null,
            plannedDurationMs = e.plannedDurationMs,
            actualDurationMs = null,
            status = PopStatus.INTERRUPTED.name,
            impressionsMultiplier = e.impressionsMultiplier,
        ),
    )

    override fun close(id: Long, endIso: String, actualMs: Long, status: PopStatus) =
        dao.close(id, endIso, actualMs, status.name)

    override fun orphanIds(): List<Long> = dao.orphanIds()

    /**
     * PopStatus.valueOf throws if a stored status string matches no enum name, which aborts the
     * whole read.
     */
    override fun pending(limit: Int): List<PopEvent> = dao.pending(limit).map {
        PopEvent(
            eventId = it.eventId,
            screenType = it.screenType,
            creativeId = it.creativeId,
            mediaSha256 = it.mediaSha256,
            advertiserId = it.advertiserId,
            startTime = it.startTime,
            endTime = it.endTime,
            plannedDurationMs = it.plannedDurationMs,
            actualDurationMs = it.actualDurationMs,
            status = PopStatus.valueOf(it.status),
            impressionsMultiplier = it.impressionsMultiplier,
        )
    }

    override fun pendingCount(): Int = dao.pendingCount()

    override fun deleteByEventIds(eventIds: List<String>) = dao.deleteByEventIds(eventIds)
}
