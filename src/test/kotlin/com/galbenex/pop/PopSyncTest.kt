/*
 * Checks that proof-of-play rows written by PopLog into the Room store are uploaded by PopSync to
 * the paired CMS and deleted once the CMS has taken them. A single test clock, `now`, sets both
 * the frame timestamps and the upload due times, so advancing it is what makes a frame long or
 * short and an upload due. Setup clears the tables before installing the logger, so each test
 * starts with an empty log.
 */
package com.galbenex.pop

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.PairedCms
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import java.io.IOException
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PopSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built lazily, so the temporary folder rule has already created its root before the CMS is
     * started there.
     */
    private val paired by lazy { PairedCms(tmp.root) }
    // joined as the view model joins them
    private val popStore = RoomPopStore(PopDb.get(app).dao())
    private val popSync by lazy { PopSync(popStore, paired.transport) }
    /**
     * The logger reads this through a lambda, so every later `now += …` changes the times it
     * records.
     */
    private var now = 1_700_000_000_000L

    @Before
    fun emptyLog() {
        PopDb.get(app).clearAllTables()
        // Installed after the tables are cleared; the lambda reads `now` again on every call.
        PopLog.install(PopLogger(popStore) { now })
    }

    @After
    fun stop() = paired.stop()

    /**
     * Starts a frame planned at 10 000 ms, then moves the clock on by `ms`; the frame is closed by
     * the next frameStarted or by frameEnded.
     */
    private fun play(type: ScreenType, ms: Long) {
        PopLog.frameStarted(PlaylistItem(type, creativeId = "c-$type"), 10_000)
        now += ms
    }

    @Test
    fun playedFramesAreUploadedAndPurgedOnceTheCmsAcknowledgesThem() {
        play(ScreenType.AD, 10_000)
        play(ScreenType.SPA, 3_000)
        // Its frame is still open, so it has no row to upload yet.
        play(ScreenType.INFO, 1_000) // still playing

        // True means an upload ran.
        assertTrue(popSync.uploadIfDue(paired.identity, now))
        // The AD frame ran its full 10 000 ms and counts as COMPLETED, while SPA stopped after 3
        // 000 ms and counts as INTERRUPTED.
        assertEquals(
            listOf("ad COMPLETED c-AD", "spa INTERRUPTED c-SPA"),
            paired.reports.popEvents().map { e -> listOf("screen_type", "status", "creative_id").joinToString(" ") { e.getValue(it).jsonPrimitive.content } },
        )
        // Acknowledged rows are deleted, and nothing is left pending.
        assertEquals(0, popStore.pendingCount())
        PopLog.frameEnded()
        // Closing the INFO frame adds exactly one new pending row.
        assertEquals(1, popStore.pendingCount())
    }

    @Test
    fun rejectedRowsArePurgedTooAFailedUploadKeepsItsRowsAndUploadsWaitTheirInterval() {
        play(ScreenType.WIDGETS, 10_000)
        // A row opened and closed by hand with FAILED status is not among the uploaded events, yet
        // it is deleted too.
        val bad = popStore.open(OpenPop("e-bad", "kiosk", null, null, null, now, null))
        popStore.close(bad, PopLogic.isoUtc(now), 0, PopStatus.FAILED)
        PopLog.frameEnded()
        // The time of the first upload is the start of the interval checked below.
        val first = now

        assertTrue(popSync.uploadIfDue(paired.identity, first))
        assertEquals(listOf("widget"), paired.reports.popEvents().map { it.getValue("screen_type").jsonPrimitive.content })
        assertEquals(0, popStore.pendingCount())

        play(ScreenType.AD, 10_000)
        PopLog.frameEnded()
        // One millisecond before the interval ends, nothing is sent.
        assertFalse(popSync.uploadIfDue(paired.identity, first + PopSync.SYNC_INTERVAL_MS - 1))
        paired.revoke()
        // With the device revoked the upload throws, and the AD row stays pending for a later try.
        assertThrows(IOException::class.java) { popSync.uploadIfDue(paired.identity, first + PopSync.SYNC_INTERVAL_MS) }
        assertEquals(1, popStore.pendingCount())
    }
}
