package com.galbenex.telemetry

import android.util.Log

/**
 * Fires [onFreeze] once when no screen advancement has occurred for longer
 * than [timeoutMs]. After firing it stays latched until the next [beat].
 */
class Watchdog(
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onFreeze: () -> Unit = {},
) {
    companion object {
        private const val TAG = "Watchdog"
        // 5 minutes.
        const val DEFAULT_TIMEOUT_MS = 5 * 60 * 1000L
    }

    // -1 = never beaten: don't trip.
    @Volatile private var lastBeatMs: Long = -1
    @Volatile private var latched = false

    /** Feed every screen advance. */
    fun beat() {
        lastBeatMs = clock()
        latched = false
    }

    /** Call periodically; returns true if it fired this call. */
    fun check(): Boolean {
        // Read the volatile field once so the check and the log both use the same beat time.
        val last = lastBeatMs
        if (last < 0) return false // never beaten yet
        // The gap must exceed timeoutMs strictly, and the latch keeps later checks from firing
        // again until the next beat.
        if (clock() - last > timeoutMs && !latched) {
            latched = true
            // The clock is read again here, so the logged gap can be slightly larger than the one
            // tested.
            Log.w(TAG, "Playback frozen: no screen advance for ${clock() - last} ms")
            onFreeze()
            return true
        }
        return false
    }
}
