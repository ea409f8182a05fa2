package com.galbenex.data

import kotlinx.coroutines.flow.MutableStateFlow

object Diagnostics {
    /** Oldest unhealthy source issue per zone. */
    val sourceIssues = MutableStateFlow<Map<String, SourceIssue>>(emptyMap())

    /** Last time each sensor reported a fresh value over the local LAN. */
    val lanReadingAt = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** Sensor ids the server has registered; null until first known. */
    val cmsSensorIds = MutableStateFlow<Set<String>?>(null)

    // Time the server's sensor list was last received; null until then.
    val cmsSensorsAtMs = MutableStateFlow<Long?>(null)

    // null until the first measurement of the device clock against the server clock.
    val serverOffsetMs = MutableStateFlow<Long?>(null)

    // Failing sources keyed zoneId/sourceId, each paired with its zone id.
    private val failing = HashMap<String, Pair<String, SourceIssue>>()

    /**
     * Synchronized so each map change and its publish happen as one step.
     */
    @Synchronized
    fun onHealth(e: SourceHealthEvent, nowMs: Long = System.currentTimeMillis()) {
        val key = "${e.zoneId}/${e.sourceId}"
        if (e.ok) failing.remove(key) else failing[key] = e.zoneId to SourceIssue(e.source, e.reason, nowMs)
        publish()
    }

    @Synchronized
    fun resetSourceIssues() { failing.clear(); publish() }

    private fun publish() {
        // Keeps one issue per zone, the one with the smallest sinceMs; zones with no failing
        // sources are absent from the map.
        sourceIssues.value = failing.values
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, issues) -> issues.minBy { it.sinceMs } }
    }
}
