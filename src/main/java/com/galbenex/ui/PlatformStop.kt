package com.galbenex.ui

/**
 * Decides whether the display should stop: either the venue's scheduled
 * stop time has passed, or a paired display has had no contact for
 * [OFFLINE_LIMIT_MS].
 */
object PlatformStop {

    /** Two weeks without contact. */
    const val OFFLINE_LIMIT_MS: Long = 14L * 24L * 60L * 60L * 1000L // 1209600000L

    /**
     * When both conditions hold, state() returns VENUE_STOPPED because the stop time is checked
     * first.
     */
    enum class State { NONE, VENUE_STOPPED, OFFLINE_TOO_LONG }

    /**
     * @param stopAt configured stop moment, epoch ms, or null
     * @param lastContactMs last contact time, epoch ms, or null
     * @param paired whether the display is paired
     * @param deviceNowMs wall time, epoch ms (this device's own clock)
     * @param serverOffsetMs ms to add to [deviceNowMs] to reach server time
     */
    fun state(
        stopAt: Long?, lastContactMs: Long?, paired: Boolean,
        deviceNowMs: Long, serverOffsetMs: Long,
    ): State {
        // The stop time is compared in server time: device clock plus the server offset.
        if (stopAt != null && deviceNowMs + serverOffsetMs >= stopAt) return State.VENUE_STOPPED
        // Unpaired displays, or ones with no recorded contact, are never stopped for silence.
        if (paired && lastContactMs != null) {
            // Silence is measured on the device clock alone, without the offset.
            val silence = deviceNowMs - lastContactMs
            // Exactly OFFLINE_LIMIT_MS of silence already counts; a clock behind lastContactMs
            // gives negative silence and never triggers.
            if (silence >= OFFLINE_LIMIT_MS) return State.OFFLINE_TOO_LONG
        }
        return State.NONE
    }
}
