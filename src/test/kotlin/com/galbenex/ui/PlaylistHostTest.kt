/*
 * Plays a five-slot venue config through PlaylistHost under Robolectric and reads the texts on
 * screen as the main looper's clock moves in 100 ms frames. play composes the content on a window
 * recomposer bound to Dispatchers.Main with the choreographer paused, so every delay, fade and
 * frame waits for pass. stop cancels that recomposer and releases frames after each test, so
 * nothing runs into the next one. The first test follows the slots in turn, the language switch
 * within a slot and the proof-of-play rows in the Room store, including the row left when the host
 * leaves composition. The second test checks that a narrow ticker gives each long message its own
 * page while the clock stays in place.
 */
package com.galbenex.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.unit.dp
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.ManualEntry
import com.galbenex.model.MetricType
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.model.ShowcaseContent
import com.galbenex.model.ShowcaseItem
import com.galbenex.model.ShowcaseSection
import com.galbenex.model.ShowcaseTemplate
import com.galbenex.model.TickerConfig
import com.galbenex.model.TickerMessage
import com.galbenex.model.VenueConfig
import com.galbenex.model.WeatherConfig
import com.galbenex.model.WidgetEntry
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneType
import com.galbenex.pop.PopDb
import com.galbenex.pop.PopLog
import com.galbenex.pop.PopLogger
import com.galbenex.pop.PopStatus
import com.galbenex.pop.RoomPopStore
import com.galbenex.screenTexts
import com.galbenex.views
import com.galbenex.sensor.Units
import com.galbenex.stubs.AndroidKeyStoreProvider
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** A cycle built from a config and played through its slots, as the app plays it. */
@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlaylistHostTest {
    /**
     * The venue's timezone. The expected clock text is formatted in the same zone, so it matches
     * what the ticker renders.
     */
    private val zone = "Europe/Sofia"
    /**
     * The manual water reading of 27.5 is what the ticker and the SPA slot are expected to show,
     * as "Басейн 27.5" and "Pool 27.5°C".
     */
    private val pool = ZoneConfig(LocalizedText("Басейн", "Pool"), type = ZoneType.POOL,
        manual = mapOf(MetricType.WATER_TEMP to ManualEntry(27.5)))
    private val menu = ShowcaseContent(ShowcaseTemplate.PRICE_LIST,
        sections = listOf(ShowcaseSection(items = listOf(ShowcaseItem(LocalizedText("Чай", "Tea"))))))
    /**
     * Five slots of 5 s each, all with the logo hidden. The ticker follows only the "pool" zone
     * and has the sea turned off. The QUOTES widget and the Varna weather supply the texts checked
     * for the widget and info slots.
     */
    private val config = VenueConfig(1,
        GlobalConfig(screenDuration = 5, timezone = zone, ticker = TickerConfig(zones = listOf("pool"), sea = false),
            weather = WeatherConfig("Varna", mapOf("bg" to "Варна")),
            widgets = mapOf("QUOTES" to WidgetEntry(buildJsonObject { put("text", "Carpe diem"); put("author", "Horace") }))),
        mapOf("pool" to pool),
        listOf(
            PlaylistItem(ScreenType.AD, title = LocalizedText("Оферта", "Offer"), hideLogo = true),
            PlaylistItem(ScreenType.SPA, zoneId = "pool", hideLogo = true),
            PlaylistItem(ScreenType.SHOWCASE, showcase = menu, hideLogo = true),
            PlaylistItem(ScreenType.WIDGETS, widgets = listOf("QUOTES"), hideLogo = true),
            PlaylistItem(ScreenType.INFO, hideLogo = true),
        ),
    )

    /** Lets [ms] of looper time pass in frames of 100 ms: effects, fades and the playlist's delays. */
    private fun ComponentActivity.pass(ms: Long) = repeat((ms / 100).toInt()) {
        // The step count uses integer division, so anything under 100 ms passes no time at all,
        // and 250 ms passes 200.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Robolectric draws nothing, and Compose lays out what changed when the frame is drawn.
        views().filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
    }

    /** Composes [content] with its effects on the main looper's dispatcher, so their delays follow
     *  the looper's clock, and with frames only as that clock moves, so fades take their real length. */
    private fun play(content: @Composable () -> Unit): ComponentActivity {
        // Robolectric has no Android keystore, so the stub provider goes in before the activity
        // and its content are created.
        AndroidKeyStoreProvider.install()
        // The choreographer is paused before setContent, so the first composition's frames are
        // held as well. stop unpauses it.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The recomposer is set as the decor view's compositionContext before setContent, so the
        // content is composed on it rather than on a default one. It is kept in the field so stop
        // can cancel it.
        recomposer = root.createLifecycleAwareWindowRecomposer(Dispatchers.Main, activity.lifecycle)
        root.compositionContext = recomposer
        activity.setContent(content = content)
        // One frame composes and lays out the first screen before any assertion reads it.
        activity.pass(100)
        return activity
    }

    /**
     * Stays null until play runs. stop then has nothing to cancel.
     */
    private var recomposer: Recomposer? = null

    /** Leaves no frame pending: the main thread's frame dispatcher outlives the test. */
    @After
    fun stop() {
        // Cancelling first stops new recompositions. Unpausing and idling one second then drains
        // the frames queued while paused, so none of them fire in a later test.
        recomposer?.cancel()
        ShadowChoreographer.setPaused(false)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun eachSlotPlaysInTurnInEveryLanguageUnderTheTicker() {
        // The tables are cleared, so pending(10) sees only the rows written while this test plays.
        val db = PopDb.get(ApplicationProvider.getApplicationContext()).also { it.clearAllTables() }
        val store = RoomPopStore(db.dao())
        // Routes each playback record into the store that is read at the end.
        PopLog.install(PopLogger(store))
        // Formats the venue's current time in the config's time format. It is called again at the
        // check because the minute can roll over between the first call and the render.
        val clock = { LocalTime.now(ZoneId.of(zone)).format(Units.clockFormatter(config.global.units.timeFormat)) }
        val startClock = clock()
        var playing by mutableStateOf(true)
        val activity = play { DesignCanvasHost { if (playing) PlaylistHost(config) } }

        fun shows(vararg texts: String) = activity.screenTexts().let { shown ->
            assertTrue("${texts.toList()} in $shown", texts.all { t -> shown.any { it.contains(t) } })
        }
        shows("Оферта", "Басейн 27.5")
        // Either value is accepted, whether the clock was captured before or after a minute
        // boundary.
        assertTrue(activity.screenTexts().any { it == startClock || it == clock() })
        activity.pass(4_000)
        // Half the slot: the ticker turns to the other language, then the screen follows.
        assertTrue((1..30).any { activity.pass(100); "Pool 27.5°C" in activity.screenTexts() })
        shows("Offer", "Pool 27.5")
        // From here each step jumps a whole 5 s screen before checking the next expected text. The
        // showcase step jumps 10 s.
        activity.pass(6_000)
        shows("БАСЕЙН")
        activity.pass(5_000)
        shows("POOL")
        activity.pass(5_000)
        shows("Чай")
        activity.pass(10_000)
        shows("Carpe diem")
        activity.pass(5_000)
        shows("Варна")
        activity.pass(5_000)
        shows("Varna")
        activity.pass(5_000)
        shows("Оферта")
        // By the time the first slot is back on screen, one row has been stored for each screen
        // type, in play order. pending(10) reads up to ten rows.
        assertEquals(listOf("ad", "spa", "showcase", "widget", "info"), store.pending(10).map { it.screenType })

        // Leaving the screen ends the frame on show.
        playing = false
        // One frame lets the host's disposal record the slot that was on show.
        activity.pass(100)
        // The newest row is the ad that was playing when the host left, marked INTERRUPTED instead
        // of completed.
        assertEquals(listOf("ad", PopStatus.INTERRUPTED), store.pending(10).last().let { listOf(it.screenType, it.status) })
    }

    @Test
    fun tickerPagesWhatDoesNotFitBesideTheClock() {
        // Four messages, each too long to share a 300 dp bar with the clock.
        val news = listOf("Aqua gym at 10:00 in the big pool, towels at the desk", "Sauna night on Friday from 19:00 with live music",
            "Kids' pool closes at 18:00 today for its weekly cleaning", "Breakfast is served on the terrace from 07:00 to 10:30")
        val ticker = config.copy(global = config.global.copy(
            ticker = TickerConfig(zones = listOf("pool"), sea = false, messages = news.map { TickerMessage(LocalizedText(en = it)) })))
        // The 300 dp box narrows the bar until no message fits beside the clock.
        val activity = play { Box(Modifier.width(300.dp)) { TickerBar(ticker, "en") } }
        // 120 frames of 100 ms give 12 s of snapshots, one list of texts per frame. The first 22
        // frames, 2.2 s, fall inside the first 2.4 s page.
        val pages = (1..120).map { activity.pass(100); activity.screenTexts() }
        // A message counts as shown when a text starts with its first 12 characters, so a page
        // that cuts the message off still matches.
        fun shown(page: List<String>) = news.filter { n -> page.any { it.startsWith(n.take(12)) } }
        // Each message gets a page of its own in turn; the clock stays.
        assertTrue(news.all { n -> pages.any { shown(it) == listOf(n) } })
        // The pool's reading and the four messages share the 12 s page time: 2.4 s a page.
        assertTrue(pages.take(22).all { shown(it).isEmpty() })
        // In every frame the first text is an HH:MM clock. first() throws if a frame shows no text
        // at all.
        assertTrue(pages.all { p -> p.first().matches(Regex("\\d\\d:\\d\\d")) })
    }
}
