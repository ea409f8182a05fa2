package com.galbenex.pop

import com.galbenex.sync.SyncIdentity
import com.galbenex.sync.SyncTransport
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Uploads the un-synced PoP rows from [PopStore] through [SyncTransport] and
 * purges the rows the server reports as `acked` or `rejected`, so the queue
 * drains. Any other rows stay for the next attempt.
 *
 * [uploadIfDue] is rate-limited to one batch per [intervalMs]; [upload] sends a
 * batch right away.
 */
class PopSync(
    private val store: PopStore,
    private val transport: SyncTransport,
    private val clock: () -> Long = System::currentTimeMillis,
    private val intervalMs: Long = SYNC_INTERVAL_MS,
) {

    private var lastAttemptMs: Long? = null

    /**
     * Upload a batch if enough time has passed since the last attempt; return whether
     * an upload was attempted. A no-op between the intervals.
     */
    fun uploadIfDue(identity: SyncIdentity, nowMs: Long = clock()): Boolean {
        val last = lastAttemptMs
        // A null stamp means no attempt yet, so the first call is never gated. With an attempt at
        // 1000 ms and the 15 min interval, the next is due at 901000.
        if (last != null && nowMs - last < intervalMs) return false
        if (store.pendingCount() == 0) return false // nothing to send — skip, don't spin the clock
        // Stamped before upload, so an upload that throws still counts as an attempt and waits out
        // the interval.
        lastAttemptMs = nowMs
        upload(identity)
        return true
    }

    /**
     * Upload one batch of pending rows right now and purge the acked and rejected ones.
     * Returns the number of purged rows (0 on an empty queue). Bypasses the interval —
     * [uploadIfDue] is the cadence gate.
     */
    fun upload(identity: SyncIdentity): Int {
        // At most BATCH_MAX rows per call, so a larger queue drains over several calls.
        val events = store.pending(BATCH_MAX)
        if (events.isEmpty()) return 0
        val r = transport.uploadPopBatch(
            identity.baseUrl, identity.deviceId, identity.token, payload(events))
        // Acked and rejected rows are both done — purge. Everything else is retained for retry.
        val purge = (r.acked + r.rejected)
        if (purge.isNotEmpty()) store.deleteByEventIds(purge)
        // Counts the ids the server returned, not rows the store actually deleted.
        return purge.size
    }

    companion object {
        /** Upload cadence: one batch every 15 min. */
        const val SYNC_INTERVAL_MS: Long = 15L * 60L * 1000L
        /** Per-batch cap on the number of uploaded rows. */
        const val BATCH_MAX: Int = 500

        /**
         * The upload JSON body: an `events` array with one object per row. Optional
         * fields are left out when null.
         */
        fun payload(events: List<PopEvent>): String = buildJsonObject {
            put("events", buildJsonArray {
                for (e in events) add(buildJsonObject {
                    put("event_id", e.eventId)
                    put("screen_type", e.screenType)
                    putOpt("creative_id", e.creativeId)
                    putOpt("media_sha256", e.mediaSha256)
                    putOpt("advertiser_id", e.advertiserId)
                    put("start_time", e.startTime)
                    putOpt("end_time", e.endTime)
                    putOpt("planned_duration_ms", e.plannedDurationMs)
                    putOpt("actual_duration_ms", e.actualDurationMs)
                    // A row that was never closed is sent as INTERRUPTED.
                    put("status", e.status.name)
                    put("impressions_multiplier", e.impressionsMultiplier)
                })
            })
        }.toString()

        private fun JsonObjectBuilder.putOpt(key: String, value: String?) {
            if (value != null) put(key, JsonPrimitive(value))
        }

        /**
         * A separate Long overload keeps durations as JSON numbers rather than strings.
         */
        private fun JsonObjectBuilder.putOpt(key: String, value: Long?) {
            if (value != null) put(key, JsonPrimitive(value))
        }
    }
}
