/*
 * Checks the rules PlaylistScheduler.build uses to turn playlist items and a GlobalConfig into
 * ScheduledScreen entries: durations, page lengths, repeats and external placements. It also
 * checks activePlaylistIndices, which picks the items that may play at a given moment and
 * orientation. Each test builds a small item list and compares the durations, items or flags that
 * come out.
 */
package com.galbenex.ui

import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.PlaylistItem
import com.galbenex.model.PlaylistSettings
import com.galbenex.model.PresetMode
import com.galbenex.model.Schedule
import com.galbenex.model.ScreenType
import com.galbenex.model.ShowcaseContent
import com.galbenex.model.ShowcaseItem
import com.galbenex.model.ShowcasePagination
import com.galbenex.model.ShowcaseSection
import com.galbenex.model.ShowcaseTemplate
import com.galbenex.model.VenueConfig
import com.galbenex.model.WeatherConfig
import com.galbenex.model.WeatherDetailsConfig
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules one playlist cycle is built by. */
class PlaylistSchedulerTest {
    /**
     * An ad with a picture, a plain info screen, and a sponsored ad that isExternal is expected to
     * report as external.
     */
    private val ad = PlaylistItem(ScreenType.AD, media = "a.jpg")
    private val info = PlaylistItem(ScreenType.INFO)
    private val sponsored = PlaylistItem(ScreenType.AD, media = "x.jpg", sponsored = true)

    /**
     * The loop length: the sum of every scheduled screen's seconds.
     */
    private fun cycle(s: List<ScheduledScreen>) = s.sumOf { it.durationSeconds }

    @Test
    fun presetsTimeEachTypeAndAnExplicitLoopLengthIsClamped() {
        // An explicit loop length wins over the preset's, clamped to 30..180.
        val explicit = GlobalConfig(playlist = PlaylistSettings(presetMode = PresetMode.OPTIMAL, targetLoopSeconds = 10))
        // An explicit 10 s target is raised to the 30 s minimum, and the two screens together must
        // fill exactly 30.
        assertEquals(30, cycle(PlaylistScheduler.build(listOf(ad, info), explicit)))
        // An ad and a widgets screen both start from the preset's 8 s and grow evenly to its 60 s loop.
        val quick = GlobalConfig(playlist = PlaylistSettings(presetMode = PresetMode.QUICK_GLANCE))
        val widgets = PlaylistItem(ScreenType.WIDGETS, widgets = listOf("QUOTES"))
        // Each screen starts at 8 s and both grow evenly: 60 s split two ways is 30 each.
        assertEquals(listOf(30, 30), PlaylistScheduler.build(listOf(ad, widgets), quick).map { it.durationSeconds })
    }

    @Test
    fun loopTargetStopsAtEachScreensCeiling() {
        val plan = { t: Int -> GlobalConfig(playlist = PlaylistSettings(targetLoopSeconds = t)) }
        // 60 s split over three info screens is 20 each, which stays under the info ceiling.
        assertEquals(listOf(20, 20, 20), PlaylistScheduler.build(listOf(info, info, info), plan(60)).map { it.durationSeconds })
        // An ad never runs past 120 s, however long the loop is meant to be.
        assertEquals(listOf(120), PlaylistScheduler.build(listOf(ad), plan(180)).map { it.durationSeconds })
    }

    @Test
    fun priorityWeightRepeatsAnItemAtMostTwice() {
        val twice = ad.copy(priorityWeight = 2)
        val heavy = info.copy(priorityWeight = 5)
        // Weight 2 repeats the ad twice. Weight 5 is capped at two copies as well, so the output
        // holds four entries in input order.
        assertEquals(listOf(twice, twice, heavy, heavy),
            PlaylistScheduler.build(listOf(twice, heavy), GlobalConfig()).map { it.item })
    }

    @Test
    fun adSharePacesExternalPlacements() {
        val share = { p: Int -> GlobalConfig(playlist = PlaylistSettings(externalAdsSharePercent = p)) }
        // Six content screens and two sponsored ads: eight items in all.
        val items = List(6) { info } + listOf(sponsored, sponsored)
        // 25 % → one external placement after every three content screens.
        assertEquals(listOf(false, false, false, true, false, false, false, true),
            PlaylistScheduler.build(items, share(25)).map { PlaylistScheduler.isExternal(it.item) })
        // At 0 % neither sponsored ad is placed, which leaves the six content screens.
        assertEquals(6, PlaylistScheduler.build(items, share(0)).size)
    }

    @Test
    fun pagedScreensSplitTheirTimeIntoPages() {
        val rows = List(5) { ShowcaseItem(LocalizedText(en = "Item $it")) }
        val showcase = PlaylistItem(ScreenType.SHOWCASE, showcase = ShowcaseContent(
            ShowcaseTemplate.PRICE_LIST, sections = listOf(ShowcaseSection(items = rows)),
            pagination = ShowcasePagination(itemsPerPage = 2, pageSeconds = 8),
        ))
        val weather = GlobalConfig(weather = WeatherConfig(details = WeatherDetailsConfig(enabled = true, pageSeconds = 15)))
        // The caller passes the info page count. The five rows at two per page make three showcase
        // pages of 8 s, or 24 s. The three info pages at 15 s make 45 s.
        val out = PlaylistScheduler.build(listOf(showcase, info), weather, infoPages = 3)
        // Three showcase pages of 8 s; three info pages of 15 s.
        assertEquals(listOf(24 to 8, 45 to 15), out.map { it.durationSeconds to it.pageSeconds })
    }

    @Test
    fun onlyItemsInsideTheirWindowsPlay() {
        // Wednesday noon, in UTC.
        val now = ZonedDateTime.of(2026, 6, 10, 12, 0, 0, 0, ZoneOffset.UTC) // a Wednesday
        // Only the item with no limits (index 0) and index 5 are expected. Index 5 starts today
        // and runs 22:00–13:00, a window that crosses midnight and so includes noon. The others
        // are past their end date, not yet started, limited to days 1 and 2, limited to
        // 09:00–11:00, portrait only, or an ad whose media is "media:missing".
        val config = VenueConfig(1, GlobalConfig(), emptyMap(), listOf(
            info,
            info.copy(validUntil = "2026-06-09"),
            info.copy(validFrom = "2026-06-11"),
            info.copy(schedule = Schedule(days = listOf(1, 2))),
            info.copy(schedule = Schedule(from = "09:00", to = "11:00")),
            info.copy(validFrom = "2026-06-10", schedule = Schedule(from = "22:00", to = "13:00")),
            info.copy(orientation = "portrait"),
            ad.copy(media = "media:missing"),
        ))
        // Landscape, so the portrait-only item is excluded.
        assertEquals(listOf(0, 5), activePlaylistIndices(config, portrait = false, now = now))
    }
}
