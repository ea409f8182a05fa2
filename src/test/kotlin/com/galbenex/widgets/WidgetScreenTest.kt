/*
 * Composes WidgetScreen for a well-formed FX payload in Bulgarian and a malformed news payload in
 * English, then compares the full list of visible texts for each.
 */
package com.galbenex.widgets

import androidx.compose.ui.unit.dp
import com.galbenex.composeScreen
import com.galbenex.model.WidgetEntry
import com.galbenex.screenTexts
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetScreenTest {
    private fun entry(data: String, source: String? = null) =
        WidgetEntry(Json.parseToJsonElement(data).jsonObject, "2025-05-30T08:00:00Z", source = source)

    @Test
    fun fxWidgetShowsItsRatesAndAMalformedPayloadOnlyItsLabel() {
        val fx = entry(
            """{"base":"EUR","date":"2025-05-30","rates":{"USD":1.08,"BGN":1.95583},"change":{"USD":0.12},"history":{"USD":[1.07,1.08]}}""",
            source = "ECB",
        )
        val today = LocalDate.of(2025, 5, 30)
        // In Bulgarian the date is shown as 30.05.2025 and decimals use commas. The USD change of
        // 0.12 becomes "▲ 0,12%", the rate is shown to four places, and BGN is not listed.
        assertEquals(
            listOf("Валутни курсове", "За 1 EUR", "Курсове към 30.05.2025", "USD", "▲ 0,12%", "1,0800", "Източник: ECB"),
            composeScreen { WidgetScreen("FX_RATES", fx, "bg", 0.dp, today) }.screenTexts(),
        )
        // Headlines given as an object instead of a list leave only the widget's label.
        assertEquals(
            listOf("News"),
            composeScreen { WidgetScreen("NEWS_TICKER", entry("""{"headlines":{"a":"b"}}"""), "en", 0.dp, today) }.screenTexts(),
        )
    }
}
