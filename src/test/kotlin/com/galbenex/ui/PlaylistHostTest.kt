package com.galbenex.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import com.galbenex.idle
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
import com.galbenex.model.VenueConfig
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneType
import com.galbenex.pop.PopDb
import com.galbenex.pop.PopLog
import com.galbenex.pop.PopLogger
import com.galbenex.pop.PopStatus
import com.galbenex.pop.RoomPopStore
import com.galbenex.screenTexts
import com.galbenex.sensor.Units
import com.galbenex.stubs.AndroidKeyStoreProvider
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A cycle built from a config and played through its slots, as the app plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlaylistHostTest {
    private val zone = "Europe/Sofia"
    private val pool = ZoneConfig(LocalizedText("Басейн", "Pool"), type = ZoneType.POOL,
        manual = mapOf(MetricType.WATER_TEMP to ManualEntry(27.5)))
    private val menu = ShowcaseContent(ShowcaseTemplate.PRICE_LIST,
        sections = listOf(ShowcaseSection(items = listOf(ShowcaseItem(LocalizedText("Чай", "Tea"))))))
    private val config = VenueConfig(1,
        GlobalConfig(screenDuration = 5, timezone = zone, ticker = TickerConfig(zones = listOf("pool"), sea = false)),
        mapOf("pool" to pool),
        listOf(
            PlaylistItem(ScreenType.AD, title = LocalizedText("Оферта", "Offer"), hideLogo = true),
            PlaylistItem(ScreenType.SPA, zoneId = "pool", hideLogo = true),
            PlaylistItem(ScreenType.SHOWCASE, showcase = menu, hideLogo = true),
        ),
    )

    /** Lets [ms] of looper time pass: effects, animations and the playlist's delays. */
    private fun pass(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun eachSlotPlaysInTurnInEveryLanguageUnderTheTicker() {
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val store = RoomPopStore(PopDb.get(activity).dao()).also { PopDb.get(activity).clearAllTables() }
        PopLog.install(PopLogger(store))
        // Effects run on the main looper's dispatcher, so their delays follow the looper's clock.
        val root = activity.window.decorView
        root.compositionContext = root.createLifecycleAwareWindowRecomposer(Dispatchers.Main, activity.lifecycle)
        var playing by mutableStateOf(true)
        activity.setContent { DesignCanvasHost { if (playing) PlaylistHost(config) } }
        idle()

        fun shows(vararg texts: String) = activity.screenTexts().let { shown ->
            assertTrue("${texts.toList()} in $shown", texts.all { t -> shown.any { it.contains(t) } })
        }
        val clock = { LocalTime.now(ZoneId.of(zone)).format(Units.clockFormatter(config.global.units.timeFormat)) }
        shows("Оферта", "Басейн 27.5")
        assertTrue(activity.screenTexts().any { it == clock() })
        pass(6_000) // past the half of the slot: the second language
        shows("Offer", "Pool 27.5")
        pass(6_000)
        shows("БАСЕЙН")
        pass(5_000)
        shows("POOL")
        pass(5_000)
        shows("Чай")
        pass(10_000)
        shows("Оферта")
        assertEquals(listOf("ad", "spa", "showcase"), store.pending(10).map { it.screenType })

        // Leaving the screen ends the frame on show.
        playing = false
        pass(100)
        assertEquals(listOf("ad", PopStatus.INTERRUPTED), store.pending(10).last().let { listOf(it.screenType, it.status) })
    }
}
