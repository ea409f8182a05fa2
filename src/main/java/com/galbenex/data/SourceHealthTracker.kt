package com.galbenex.data

import com.galbenex.model.SensorSourceType
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Aggregates per (zone, source) fetch outcomes into debounced problem
 * transitions so a flapping data source cannot spam the audit channel:
 * a failure is emitted only once its phase persists past [debounceMs],
 * and a recovery is emitted once after a reported failure.
 */
class SourceHealthTracker(
    val debounceMs: Long = 60_000L,
    private val clock: () -> Long = System::currentTimeMillis,
    private val emit: (SourceHealthEvent) -> Unit,
) {
    private class Zone {
        var failingSince: Long? = null
        var reported = false
        var lastReason = ""
    }

    private val zones = HashMap<String, Zone>()

    /**
     * emit runs while the lock is held, so a slow callback blocks other success and failure calls.
     */
    @Synchronized
    fun success(zoneId: String, source: SensorSourceType, sourceId: String = "") {
        // State is kept per zone and sourceId. An empty sourceId gives one zone-level entry, such
        // as "lobby/".
        val key = "$zoneId/$sourceId"
        val z = zones.getOrPut(key) { Zone() }
        z.failingSince = null
        z.lastReason = ""
        // A recovery is emitted only if a failure was reported, so outages shorter than the
        // debounce clear silently.
        if (z.reported) {
            z.reported = false
            emit(SourceHealthEvent(zoneId, source, ok = true, reason = "", sourceId = sourceId))
        }
    }

    @Synchronized
    fun failure(zoneId: String, source: SensorSourceType, reason: String, sourceId: String = "") {
        val key = "$zoneId/$sourceId"
        val z = zones.getOrPut(key) { Zone() }
        val now = clock()
        // The first failure of a phase stamps its start, and later failures keep that start until
        // a success clears it.
        val since = z.failingSince ?: now.also { z.failingSince = it }
        // Keep an earlier, more specific cause over a later "disconnected".
        if (reason != "disconnected" || z.lastReason.isEmpty()) z.lastReason = reason
        // With debounceMs 60000, failures at 0s, 30s and 61s emit once at 61s. Further failures in
        // the same phase emit nothing.
        if (!z.reported && now - since >= debounceMs) {
            z.reported = true
            emit(SourceHealthEvent(zoneId, source, ok = false, reason = z.lastReason, sourceId = sourceId))
        }
    }

    companion object {
        /** Maps a failure to a short, stable reason string. */
        fun reasonOf(e: Throwable): String = when (e) {
            is SocketTimeoutException -> "timeout"
            is UnknownHostException -> "unknown host"
            is ConnectException -> "connection refused"
            is SSLException -> "tls error"
            else -> {
                val m = e.message.orEmpty()
                // "401" or "403" anywhere in the message wins before the "HTTP" check.
                when {
                    "401" in m || "403" in m -> "login rejected"
                    "HTTP" in m -> m.take(40)
                    m.contains("refused", ignoreCase = true) -> "connection refused"
                    else -> "error"
                }
            }
        }
    }
}
