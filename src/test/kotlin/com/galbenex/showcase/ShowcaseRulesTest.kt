/*
 * Checks the pure rules behind showcase screens: how sections are cut into pages by row cost, how
 * prices are formatted per language, which countdown label an offer gets, how a Wi-Fi QR payload
 * is escaped, and when a promo link gets the display tag. Every check calls an object directly
 * with fixed inputs, so no Android runtime is needed.
 */
package com.galbenex.showcase

import com.galbenex.model.LocalizedText
import com.galbenex.model.PlaylistItem
import com.galbenex.model.Price
import com.galbenex.model.QrConfig
import com.galbenex.model.Schedule
import com.galbenex.model.ScreenType
import com.galbenex.model.ShowcaseItem
import com.galbenex.model.ShowcaseSection
import com.galbenex.model.ShowcaseTemplate
import com.galbenex.model.WifiConfig
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShowcaseRulesTest {
    /**
     * Uses the same string for both languages, so the expected values do not depend on the
     * language.
     */
    private fun text(s: String) = LocalizedText(bg = s, en = s)
    /**
     * Every item costs 5 EUR; only the name and the optional description vary.
     */
    private fun item(name: String, description: String? = null) =
        ShowcaseItem(name = text(name), description = description?.let(::text), price = Price(amount = 5.0, currency = "EUR"))

    @Test
    fun paginationCountsRowCostsAndRepeatsAContinuedHeader() {
        val drinks = ShowcaseSection(text("Drinks"), items = (1..6).map { item("Drink $it") })
        val pages = Paginator.paginate(ShowcaseTemplate.PRICE_LIST, listOf(drinks))
        // Header 1.2 + 5 rows fill the 7-unit landscape page; the sixth row opens page 2 under the same header.
        assertEquals(listOf(6, 2), pages.map { it.rows.size })
        assertEquals(PageRow.Header(text("Drinks")), pages[1].rows.first())
        // Ticker and footer take 122 px (about 2.6 rows): three rows a page.
        assertEquals(listOf(3, 3), Paginator.paginate(ShowcaseTemplate.MENU, listOf(drinks), landscapeReserve = 122).map { it.entries.size })
        // A description adds 0.6; a QR section gets a page of its own; a per-page count overrides costs.
        assertEquals(1.6, Paginator.itemCost(ShowcaseTemplate.MENU, item("Tea", "Green"), portrait = false), 1e-9)
        val qr = ShowcaseSection(text("Menu online"), QrConfig("https://example.com/menu"))
        // The QR section's page holds only its QR row, with no separate header row.
        assertEquals(listOf(PageRow.Qr(qr.qr!!, qr.title)), Paginator.paginate(ShowcaseTemplate.MENU, listOf(drinks, qr)).last().rows)
        // A fixed count of 4 a page gives pages of 4 and 2 for six items.
        assertEquals(listOf(4, 2), Paginator.paginate(ShowcaseTemplate.MENU, listOf(drinks), itemsPerPage = 4).map { it.entries.size })
        assertEquals(24, Paginator.durationSeconds(10, 3, 8))
    }

    @Test
    fun pricesFollowTheLanguage() {
        // Lowercase "eur" is accepted. English groups with a comma, uses a decimal point and puts
        // a no-break space after the symbol.
        assertEquals("€\u00A01,250.50", PriceFormat.format(Price(amount = 1250.5, currency = "eur"), "en"))
        // Bulgarian uses a decimal comma and does not group 1250.
        assertEquals("€\u00A01250,50", PriceFormat.format(Price(amount = 1250.5, currency = "EUR"), "bg"))
        // For BGN the suffix "лв." follows the number; 12 000 is grouped with a no-break space and
        // shows no decimals.
        assertEquals("12\u00A0000 лв.", PriceFormat.format(Price(amount = 12000.0, currency = "BGN"), "bg"))
        // `money` writes the code after the amount, separated by a plain space.
        assertEquals("15 PLN", PriceFormat.money(15.0, "PLN", "en"))
        // A text price replaces the amount.
        assertEquals("on request", PriceFormat.format(Price(amount = 3.0, text = "on request"), "en"))
        // The old price is shown on its own.
        assertEquals("$\u00A04", PriceFormat.was(Price(amount = 3.0, was = 4.0, currency = "USD"), "en"))
        // When the old price equals the current one, no old price is shown.
        assertNull(PriceFormat.was(Price(amount = 3.0, was = 3.0), "en"))
    }

    @Test
    fun countdownPicksTheEarliestEndAhead() {
        // All labels are computed against noon on June 10 in the Sofia zone.
        val now = ZonedDateTime.of(2026, 6, 10, 12, 0, 0, 0, ZoneId.of("Europe/Sofia"))
        val offer = PlaylistItem(type = ScreenType.SHOWCASE, validUntil = "2026-06-20")
        // A date-only end gives a date label.
        assertEquals(OfferCountdown.Label.UntilDate(LocalDate.of(2026, 6, 20)), OfferCountdown.label(offer, null, now))
        // The item's own end today beats the playlist end; the last seconds round up to a minute.
        assertEquals(OfferCountdown.Label.Remaining(3, 30), OfferCountdown.label(offer, ShowcaseItem(text("x"), validUntil = "2026-06-10T15:30"), now))
        // 30 s before the end of June 20 shows as 0 h 1 min.
        assertEquals(OfferCountdown.Label.Remaining(0, 1), OfferCountdown.label(offer, null, now.plusDays(10).withHour(23).withMinute(59).withSecond(30)))
        // A schedule that hasn't started yet names its end time.
        val later = PlaylistItem(type = ScreenType.SHOWCASE, schedule = Schedule(from = "14:00", to = "18:00"))
        // At 12:00 the 14:00–18:00 window has not started yet.
        assertEquals(OfferCountdown.Label.UntilTime(LocalTime.of(18, 0)), OfferCountdown.label(later, null, now))
        // An end date already past gives no label.
        assertNull(OfferCountdown.label(PlaylistItem(type = ScreenType.SHOWCASE, validUntil = "2026-06-01"), null, now))
    }

    @Test
    fun wifiPayloadEscapesItsFields() {
        // The semicolon, colon, backslash and double quote are each escaped with a backslash, and
        // `H:true` marks a hidden network.
        assertEquals(
            "WIFI:T:WEP;S:Bar\\;Cafe;P:p\\:a\\\\s\\\"s;H:true;;",
            WifiQr.payload(WifiConfig(ssid = "Bar;Cafe", security = "WEP", password = "p:a\\s\"s", hidden = true)),
        )
        // An empty password gives `T:nopass` and no `P` field; the comma is escaped.
        assertEquals("WIFI:T:nopass;S:Lobby\\, 1;;", WifiQr.payload(WifiConfig(ssid = "Lobby, 1", password = "")))
        // A blank SSID gives no payload.
        assertNull(WifiQr.payload(WifiConfig(ssid = " ")))
    }

    @Test
    fun promoLinksCarryTheDisplayTag() {
        // The tag is the first 8 lowercase hex characters of the SHA-256 of the device id.
        val tag = MessageDigest.getInstance("SHA-256").digest("dev-42".toByteArray()).joinToString("") { "%02x".format(it) }.take(8)
        // The `/q/` link gets `?d=` plus the tag.
        assertEquals("https://go.example.com/q/ab12-xyz234?d=$tag", QrLinkTag.withDisplay("https://go.example.com/q/ab12-xyz234", "dev-42"))
        // The plain menu URL is left as it is.
        assertEquals("https://example.com/menu", QrLinkTag.withDisplay("https://example.com/menu", "dev-42"))
        // With no device id the link is left as it is.
        assertEquals("https://go.example.com/q/ab12-xyz234", QrLinkTag.withDisplay("https://go.example.com/q/ab12-xyz234", null))
    }
}
