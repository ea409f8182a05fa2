package com.galbenex.sync

/**
 * How long to wait between pairing attempts. The wait grows with how long the attempts have been
 * failing.
 */
object PairingBackoff {
    /** Time spent failing after which a stopping device gives up. */
    const val STOP_AFTER_MS = 3_600_000L

    /**
     * Milliseconds to wait before the next attempt, or null to stop. Null is returned only when
     * [stops] is set and [STOP_AFTER_MS] has passed.
     */
    fun delayMs(elapsedMs: Long, stops: Boolean): Long? = when {
        stops && elapsedMs >= STOP_AFTER_MS -> null
        elapsedMs < 5 * 60_000L -> 5_000L
        elapsedMs < 15 * 60_000L -> 15_000L
        elapsedMs < 30 * 60_000L -> 30_000L
        else -> 60_000L
    }
}
