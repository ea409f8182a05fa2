/*
 * Drives a Watchdog with a hand-set clock and counts its onFreeze calls. `check()` reports a
 * freeze only once the time since the last beat is longer than the timeout, and only once for each
 * beat.
 */
package com.galbenex.telemetry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private var now = 0L
    private var freezes = 0
    /**
     * The clock lambda reads `now`, so each assignment moves the watchdog's time.
     */
    private val watchdog = Watchdog(clock = { now }, onFreeze = { freezes++ })

    @Test
    fun firesOnceAfterFiveMinutesWithoutABeatAndReArmsOnTheNextBeat() {
        // A large clock value with no beat yet still does not fire.
        now = 10 * Watchdog.DEFAULT_TIMEOUT_MS
        assertFalse("never beaten", watchdog.check())
        watchdog.beat()
        now += Watchdog.DEFAULT_TIMEOUT_MS
        // A gap exactly equal to the timeout is not enough; one more millisecond is.
        assertFalse("the gap must exceed the timeout", watchdog.check())
        now += 1
        assertTrue(watchdog.check())
        now += 60_000
        assertFalse("latched until the next beat", watchdog.check())
        watchdog.beat()
        now += Watchdog.DEFAULT_TIMEOUT_MS + 1
        assertTrue(watchdog.check())
        // One freeze per beat: two beats, two calls.
        assertEquals(2, freezes)
    }
}
