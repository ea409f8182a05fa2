/*
 * Checks proof-of-play logging into Room. Starting a frame closes the previous one, and frameEnded
 * closes the last. A frame left open stays out of the pending list until installing a new logger
 * closes it as interrupted. The clock is a mutable field read through a lambda, so the tests
 * control every timestamp.
 */
package com.galbenex.pop

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PopLogTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The store and the test share one database, which is cleared before each test.
     */
    private val store = RoomPopStore(PopDb.get(app).dao())
    private var now = 1_700_000_000_000L
    /**
     * A 64-character hash, embedded in the media file name, that the event is expected to report.
     */
    private val sha = "ab".repeat(32)

    @Before
    fun emptyLog() = PopDb.get(app).clearAllTables()

    @Test
    fun eachFrameIsStoredInRoomAndClosedWithItsStatusWhenTheNextStarts() {
        PopLog.install(PopLogger(store) { now })
        PopLog.frameStarted(PlaylistItem(ScreenType.AD, media = "media/$sha.mp4", advertiser = "acme", creativeId = "c1"), 10_000)
        // The ad's 9,000 ms against its 10,000 ms plan is stored as COMPLETED.
        now += 9_000 // 90 % of the plan completes
        PopLog.frameStarted(PlaylistItem(ScreenType.WIDGETS), 10_000)
        // The widget runs one millisecond short of the 9,000 that counted for the ad, and
        // frameEnded closes it as INTERRUPTED.
        now += 8_999
        PopLog.frameEnded()

        val (ad, widget) = store.pending(10)
        assertEquals(
            PopEvent(ad.eventId, "ad", "c1", sha, "acme", "2023-11-14T22:13:20Z", "2023-11-14T22:13:29Z",
                10_000, 9_000, PopStatus.COMPLETED),
            ad,
        )
        assertEquals(listOf("widget", PopStatus.INTERRUPTED, 8_999L), listOf(widget.screenType, widget.status, widget.actualDurationMs))
        assertEquals(2, store.pendingCount())
    }

    @Test
    fun aFrameLeftOpenByADeadProcessIsNotPendingUntilRecoveryClosesItInterrupted() {
        // This logger is never installed and never ends its frame, like a process that died
        // mid-frame.
        PopLogger(store) { now }.frameStarted(PlaylistItem(ScreenType.SPA), 10_000)
        // An open frame is not yet pending.
        assertEquals(0, store.pendingCount())
        assertEquals(emptyList<PopEvent>(), store.pending(10))

        now += 60_000
        // Installing a logger closes the open frame left behind.
        PopLog.install(PopLogger(store) { now })
        val row = store.pending(10).single()
        // The recovered row gets zero actual duration and an end time taken at recovery, 60 s
        // after it started.
        assertEquals(listOf(PopStatus.INTERRUPTED, 0L, PopLogic.isoUtc(now)), listOf(row.status, row.actualDurationMs, row.endTime))
    }
}
