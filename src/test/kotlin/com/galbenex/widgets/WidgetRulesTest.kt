/*
 * Tests the widget rules that need no Android runtime: payload parsing in WidgetPayloads, screen
 * scheduling in WidgetScheduler, and language matching in WidgetLanguages. Every age is measured
 * against a fixed now of noon UTC on 2025-06-01, and dates against June 1 where a day matters.
 */
package com.galbenex.widgets

import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.model.WidgetEntry
import com.galbenex.ui.ScheduledScreen
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetRulesTest {
    private fun data(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject
    /**
     * With this now, the default entry time of 11:00Z is one hour old.
     */
    private val now = Instant.parse("2025-06-01T12:00:00Z").toEpochMilli()
    private fun entry(json: String = """{"text":"t","author":"a"}""", at: String? = "2025-06-01T11:00:00Z", stale: Boolean = false) =
        WidgetEntry(data(json), at, stale)

    @Test
    fun payloadsOfTheWrongShapeGiveNullAndGoodOnesParse() {
        // A field of the wrong JSON type makes the whole payload null rather than a partial one.
        assertNull(WidgetPayloads.quote(data("""{"text":{"x":1},"author":"a"}""")))
        assertNull(WidgetPayloads.trivia(data("""{"question":"q","answer":["a"]}""")))
        assertNull(WidgetPayloads.onThisDay(data("""{"text":[1]}""")))
        assertNull(WidgetPayloads.fx(data("""{"rates":[1.1,2.2]}""")))
        assertNull(WidgetPayloads.news(data("""{"headlines":"one"}""")))
        assertNull(WidgetPayloads.news(data("""{"headlines":[{"t":"x"}]}""")))

        assertEquals(QuotePayload("t", "a"), WidgetPayloads.quote(data("""{"text":"t","author":"a"}""")))
        // The numeric string "1.08" is accepted and the object for CHF is dropped. BGN is left out
        // even though it is numeric, and the order USD, GBP, JPY differs from the input's order.
        val fx = WidgetPayloads.fx(data("""{"base":"EUR","rates":{"JPY":160,"BGN":1.95583,"GBP":0.85,"USD":"1.08","CHF":{}}}"""))!!
        assertEquals(listOf("USD", "GBP", "JPY"), fx.rates.keys.toList())
        assertEquals(1.08, fx.rates["USD"]!!, 0.0)
        // The English list is empty, so namesIn("en") gives the Bulgarian names instead.
        val names = WidgetPayloads.nameDay(data("""{"days":{"2025-06-01":{"names":{"bg":["Иван"],"en":[]}}}}"""), LocalDate.of(2025, 6, 1))!!
        assertEquals(listOf("Иван"), names.namesIn("en"))
    }

    private fun slot(item: PlaylistItem) = ScheduledScreen(item, 20)

    @Test
    fun schedulerRotatesByFrequencyAndSkipsUnusableWidgets() {
        // A rare slot that rotates over three widgets.
        val rare = PlaylistItem(ScreenType.WIDGETS, widgets = listOf("QUOTES", "TRIVIA", "FX_RATES"), widgetFrequency = "rare")
        val widgets = mapOf(
            "QUOTES" to entry(), "TRIVIA" to entry(),
            "FX_RATES" to entry(at = "2025-05-30T11:00:00Z"),
        )
        fun shown(ordinal: Int, item: PlaylistItem = rare, w: Map<String, WidgetEntry> = widgets) =
            WidgetScheduler.resolveScreens(listOf(slot(item)), w, ordinal, now, LocalDate.of(2025, 6, 1)).single()
        // Passes 0, 3 and 6 show a widget and pass 1 is skipped. At pass 6, QUOTES comes round
        // again instead of FX_RATES.
        assertEquals("QUOTES", shown(0).widget)
        assertTrue(shown(1).skip)
        assertEquals("TRIVIA", shown(3).widget)
        assertEquals("QUOTES", shown(6).widget)
        // If the only widget is stale, even pass 0 is skipped.
        assertTrue(shown(0, w = mapOf("QUOTES" to entry(stale = true))).skip)
        val nameDays = rare.copy(widgets = listOf("NAME_DAYS"), widgetFrequency = "often")
        // The name-days entry lists names only for June 2, so on June 1 there is nothing to show.
        assertTrue(shown(1, nameDays, mapOf("NAME_DAYS" to entry("""{"days":{"2025-06-02":{"names":{"bg":["A"]}}}}"""))).skip)

        val often = rare.copy(widgetFrequency = "very_often")
        // One very_often slot plus three info slots expands to five slots, with a second copy of
        // the widget slot inserted at index 3. In pass 0 the two copies show QUOTES and then
        // TRIVIA.
        val loop = WidgetScheduler.expand(listOf(slot(often)) + List(3) { slot(PlaylistItem(ScreenType.INFO)) })
        assertEquals(listOf(0, 0, 0, 1, 0), loop.map { it.copy })
        assertEquals(listOf("QUOTES", "TRIVIA"), WidgetScheduler.resolveScreens(loop, widgets, 0, now).mapNotNull { it.widget })
        // In a loop too short for a copy, very_often shows the next widget on each pass.
        val short = WidgetScheduler.expand(listOf(slot(often.copy(widgets = listOf("QUOTES", "TRIVIA")))))
        assertEquals(listOf("QUOTES", "TRIVIA"), (0..1).map { WidgetScheduler.resolveScreens(short, widgets, it, now).single().widget })
    }

    @Test
    fun injectPutsTheFirstUsableWidgetOnEveryNthPass() {
        // An ad slot of 300 s that may carry a widget every second loop, trying TRIVIA first and
        // then QUOTES.
        val ad = PlaylistItem(ScreenType.AD, duration = 300, enabledWidgets = listOf("TRIVIA", "QUOTES"), widgetFrequencyLoops = 2)
        val widgets = mapOf("TRIVIA" to entry(stale = true), "QUOTES" to entry())
        // Pass 0 carries no widget and pass 1 does.
        assertNull(WidgetScheduler.inject(listOf(slot(ad)), widgets, 0, now).single().widget)
        // TRIVIA is stale, so QUOTES is the first usable widget, and it is shown for 120 s rather
        // than the ad's 300.
        val shown = WidgetScheduler.inject(listOf(slot(ad)), widgets, 1, now).single()
        assertEquals("QUOTES", shown.widget)
        assertEquals(120, shown.durationSeconds)
        // A name-days widget with no names for today is passed over.
        val nameDays = mapOf("NAME_DAYS" to entry("""{"days":{"2025-06-02":{"names":{"bg":["A"]}}}}"""), "QUOTES" to entry())
        val first = ad.copy(enabledWidgets = listOf("NAME_DAYS", "QUOTES"))
        assertEquals("QUOTES", WidgetScheduler.inject(listOf(slot(first)), nameDays, 1, now, LocalDate.of(2025, 6, 1)).single().widget)
    }

    @Test
    fun widgetLanguagesNarrowTheScreenLanguages() {
        // A widget with no language list fits any screen. Otherwise it must share at least one
        // language with the screen.
        assertTrue(WidgetLanguages.fits(null, listOf("bg")))
        assertTrue(WidgetLanguages.fits(listOf("en", "bg"), listOf("bg")))
        assertFalse(WidgetLanguages.fits(listOf("en"), listOf("bg")))
        // An empty widget list keeps all the screen's languages, and an overlap narrows them. With
        // no overlap the result is only "en", the widget's first language, not both of its
        // languages.
        assertEquals(listOf("bg", "en"), WidgetLanguages.shown(listOf("bg", "en"), emptyList()))
        assertEquals(listOf("en"), WidgetLanguages.shown(listOf("bg", "en"), listOf("en")))
        assertEquals(listOf("en"), WidgetLanguages.shown(listOf("bg"), listOf("en", "fr")))
    }
}
