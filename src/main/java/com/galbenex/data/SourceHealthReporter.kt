package com.galbenex.data

import com.galbenex.sync.HttpSyncTransport
import com.galbenex.sync.SyncStore
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ships debounced source-health transitions to the backend as device events.
 * Fire-and-forget: any failure while reporting is swallowed.
 */
class SourceHealthReporter(
    private val store: SyncStore,
    private val transport: HttpSyncTransport,
) {
    /** Performs blocking IO; call from a background thread. */
    fun report(event: SourceHealthEvent) {
        // No stored identity means there is nowhere to send the event, so it is dropped without a
        // request.
        val id = store.identity() ?: return
        val payload = buildJsonObject {
            put("zone", event.zoneId)
            put("source", event.source.name.lowercase())
            put("sourceId", event.sourceId)
            // An empty reason is left out of the payload; longer reasons are cut to 40 characters.
            if (event.reason.isNotEmpty()) put("reason", event.reason.take(40))
        }.toString()
        try {
            transport.reportEvent(
                id.baseUrl,
                id.deviceId,
                id.token,
                if (event.ok) "source_recovered" else "source_degraded",
                payload,
                null,
            )
        } catch (e: Throwable) {
            // Best-effort: reporting failures are ignored.
        }
    }
}
