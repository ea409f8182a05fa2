/*
 * Composes ShowcaseScreen through show, once per template, and checks texts in the requested
 * language, page turns, the portrait footer, a countdown, and QR codes that ZXing must decode.
 * node walks the unmerged semantics tree of every Compose root in the activity. decodeQr uses it
 * to find an image by caption, reaches the painted bitmap by reflection and decodes it. The
 * countdown test stores a sync identity first, because the expected promo link is tagged with that
 * identity's device id.
 */
package com.galbenex.ui.screens

import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.galbenex.composeScreen
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.PlaylistItem
import com.galbenex.model.QrConfig
import com.galbenex.model.Price
import com.galbenex.model.ScreenType
import com.galbenex.model.ShowcaseContent
import com.galbenex.model.ShowcaseItem
import com.galbenex.model.ShowcasePagination
import com.galbenex.model.ShowcasePoster
import com.galbenex.model.ShowcaseSection
import com.galbenex.model.ShowcaseTemplate
import com.galbenex.model.WifiConfig
import com.galbenex.screenTexts
import com.galbenex.showcase.QrLinkTag
import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import com.galbenex.ui.TickerHeight
import com.galbenex.ui.TickerReserve
import com.galbenex.views
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ShowcaseScreenTest {
    /**
     * UTC, so the countdown end built in UTC below is read in the same zone.
     */
    private val global = GlobalConfig(timezone = "UTC")
    /**
     * The Bulgarian text defaults to the English one.
     */
    private fun text(en: String, bg: String = en) = LocalizedText(bg = bg, en = en)
    /**
     * The ticker flag both reserves TickerReserve at the bottom and passes true to the screen. The
     * last argument is 960 in portrait and 540 in landscape, the heights the qualifiers set.
     */
    private fun show(content: ShowcaseContent, lang: String, item: PlaylistItem = PlaylistItem(ScreenType.SHOWCASE), portrait: Boolean = false, ticker: Boolean = false) =
        composeScreen { ShowcaseScreen(item.copy(showcase = content), global, lang, portrait, if (ticker) TickerReserve else 0.dp, null, ticker, if (portrait) 960 else 540) }

    @Test
    fun listTurnsItsPagesInTheVenueLanguage() {
        // Six priced rows, 1001 to 1006 BGN, plus one unavailable row. The first page ends before
        // "Кафе 6", and the sold-out row is expected on neither page.
        val drinks = (1..6).map { ShowcaseItem(text("Coffee $it", "Кафе $it"), price = Price(amount = 1000.0 + it, currency = "BGN")) } +
            ShowcaseItem(text("Sold out", "Изчерпано"), available = false)
        val content = ShowcaseContent(
            ShowcaseTemplate.PRICE_LIST, title = text("Bar", "Бар"), pagination = ShowcasePagination(pageSeconds = 3),
            sections = listOf(ShowcaseSection(text("Drinks", "Напитки"), items = drinks)),
        )
        val screen = show(content, "bg")
        val first = screen.screenTexts()
        // An amount of 1001 BGN is expected as "1001 лв.", under the page marker "Стр. 1/2".
        assertTrue(first.containsAll(listOf("Бар", "Напитки", "Кафе 1", "1001 лв.", "Стр. 1/2")))
        assertFalse("Кафе 6" in first || "Изчерпано" in first)
        // The wait runs past the 3 s page in real time, and then also on the looper clock, before
        // the second page is read.
        Thread.sleep(3_500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The next page repeats the section header over the rest of the rows.
        assertTrue(screen.screenTexts().containsAll(listOf("Напитки", "Кафе 6", "1006 лв.", "Стр. 2/2")))
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port")
    fun cardsStackPackagesOverThePortraitFooter() {
        // The amount 45 with a was-price of 60 is expected as "€ 45" and "€ 60", each joined by a
        // non-breaking space.
        val spa = ShowcaseItem(text("Spa day"), text("Sauna and pool"), Price(amount = 45.0, was = 60.0, currency = "EUR"), tags = listOf("vegan"))
        val content = ShowcaseContent(ShowcaseTemplate.PACKAGES, title = text("Packages"), footer = text("Book at the desk"), sections = listOf(ShowcaseSection(items = listOf(spa))))
        val texts = show(content, "en", portrait = true).screenTexts()
        assertTrue(texts.containsAll(listOf("Packages", "Spa day", "Sauna and pool", "€\u00A045", "€\u00A060", "vegan", "Book at the desk")))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures, for the layout's bounds
    fun heroCountsDownAndShowsScannableQrCodes() {
        // The identity is saved under device id "dev-42" before composing, so the promo link can
        // carry that device's tag.
        AndroidKeyStoreProvider.install()
        PrefsSyncStore(ApplicationProvider.getApplicationContext()).saveIdentity(SyncIdentity("https://cms.example", "dev-42", "t", "venue", "k"))
        // Two and a half hours ahead as a local date-time string, so the countdown reads "Ends in
        // 2 h 30 min".
        val ends = ZonedDateTime.now(ZoneOffset.UTC).plusHours(2).plusMinutes(30).toLocalDateTime().toString()
        val link = "https://go.example.com/q/ab12-xyz234"
        val content = ShowcaseContent(
            ShowcaseTemplate.SPECIAL, title = text("Happy hour", "Щастлив час"), badge = text("−30%"),
            subtitle = text("Entry and a cocktail at a special price", "Вход и коктейл на специална цена"), countdown = true,
            qr = QrConfig(link, text("Menu", "Меню")), wifi = WifiConfig(ssid = "Guest;Bar", password = "secret"),
            sections = listOf(ShowcaseSection(items = listOf(ShowcaseItem(text("Entry"), price = Price(amount = 19.9, was = 28.5, currency = "EUR"))))),
        )
        // validUntil on the item sets the end the countdown measures, and ticker = true leaves
        // room for the bar.
        val screen = show(content, "en", PlaylistItem(ScreenType.SHOWCASE, validUntil = ends), ticker = true)
        assertTrue(screen.screenTexts().containsAll(listOf("Happy hour", "−30%", "Ends in 2 h 30 min", "Menu", "Network: Guest;Bar", "Password: secret")))
        // Beside both codes the subtitle takes two lines; the countdown, the lowest part, still shows its text
        // whole (its 31 sp line) on the screen above the ticker (the bar over the 25 dp safe edge).
        val countdown = node(screen) { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Ends in 2 h 30 min" } == true }.boundsInRoot
        assertTrue("$countdown", countdown.height >= 31f && countdown.top > 0f && countdown.bottom <= screen.window.decorView.height - (TickerHeight + 25.dp).value)
        // The promo link carries the paired display's tag.
        assertEquals("$link?d=${QrLinkTag.tag("dev-42")}", decodeQr(screen, "Menu"))
        // The Wi-Fi code follows the WIFI: QR payload format, where the ';' inside the SSID is
        // escaped as "\;".
        assertEquals("WIFI:T:WPA;S:Guest\\;Bar;P:secret;;", decodeQr(screen, "Network: Guest;Bar"))
    }

    @Test
    fun posterSetsItsHeadlineBesideThePicture() {
        // A poster placed on the left, with the headline and subtitle beside it.
        val content = ShowcaseContent(ShowcaseTemplate.SPECIAL, title = text("Summer nights"), subtitle = text("Live music"), poster = ShowcasePoster("left"))
        assertTrue(show(content, "en").screenTexts().containsAll(listOf("Summer nights", "Live music")))
    }

    @Test
    fun galleryShowsOnePicturePerPage() {
        // The image paths point nowhere, but the captions still render.
        val pictures = listOf("Terrace", "Pool").map { ShowcaseItem(text(it), text("$it view"), image = "/nowhere/$it.jpg") }
        val content = ShowcaseContent(ShowcaseTemplate.GALLERY, sections = listOf(ShowcaseSection(items = pictures)))
        val texts = show(content, "en").screenTexts()
        assertTrue(texts.containsAll(listOf("Terrace", "Terrace view", "Page 1/2")))
        // Only the first picture shows: the gallery holds one per page.
        assertFalse("Pool" in texts)
    }

    /** The first composed node that is [found]. */
    private fun node(screen: ComponentActivity, found: (SemanticsNode) -> Boolean): SemanticsNode {
        // Pre-order, depth first: a node comes before its children.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        // first(found) throws if no node in any root matches.
        return screen.views().filterIsInstance<ViewRootForTest>().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.first(found)
    }

    /** Decodes, with ZXing, the QR image described by [caption]: the bitmap the screen paints. */
    private fun decodeQr(screen: ComponentActivity, caption: String): String {
        // Matches the node whose content description is exactly the caption.
        val node = node(screen) { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(caption) }
        // Takes the first modifier that has a field named "painter". Modifiers without that field
        // fail inside runCatching and are skipped.
        val painter = node.layoutInfo.getModifierInfo().map { it.modifier }.firstNotNullOf { m ->
            runCatching { m.javaClass.getDeclaredField("painter").apply { isAccessible = true }.get(m) }.getOrNull()
        }
        // Reads the painter's "image" field as the ImageBitmap it draws.
        val image = painter.javaClass.getDeclaredField("image").apply { isAccessible = true }.get(painter) as ImageBitmap
        val bitmap: Bitmap = image.asAndroidBitmap()
        // Copies the ARGB pixels row by row, with the stride set to the bitmap width.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // PURE_BARCODE tells ZXing the image holds only the code, so it does not search for it
        // inside a larger picture.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }
}
