/*
 * Tests the widget feed two ways. The first test serves widgets from a CmsStandIn and composes
 * rememberWidgets for a playlist that uses QUOTES and NEWS_TICKER. After the server stops, it
 * composes again to see what survives offline. The second test calls WidgetFeed.merge directly to
 * pin down when an incoming entry may replace the one on screen.
 */
package com.galbenex.widgets

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.composeScreen
import com.galbenex.idle
import com.galbenex.model.GlobalConfig
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.model.VenueConfig
import com.galbenex.model.WidgetEntry
import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.stubs.CmsStandIn
import com.galbenex.stubs.serveWidgets
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetFeedTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Composes rememberWidgets as PlaylistHost does and waits (at most 5 s) for [until]. */
    private fun widgets(config: VenueConfig, until: (Map<String, WidgetEntry>) -> Boolean): Map<String, WidgetEntry> {
        // Overwritten on every recomposition, so the map returned is the last one composed.
        var shown = emptyMap<String, WidgetEntry>()
        composeScreen { shown = rememberWidgets(config) }
        // Sleeps and idles the main looper between checks so fetched results can land and
        // recompose. If until never holds, it returns whatever is shown when the rounds run out.
        repeat(400) { if (!until(shown)) { Thread.sleep(50); idle() } }
        return shown
    }

    @Test
    fun pollsTheSignedWidgetsEndpointMergesAndPaintsTheCacheOffline() {
        // DeviceKey.publicKeyBase64 below needs the "AndroidKeyStore" provider to be registered
        // first.
        AndroidKeyStoreProvider.install()
        val cms = CmsStandIn(tmp.root).apply { serveWidgets() }
        File(tmp.root, "widgets").mkdirs()
        // The served QUOTES carries real data and a "CMS" source. TRIVIA is served too but is
        // switched off by the settings line below.
        File(tmp.root, "widgets/QUOTES.json").writeText("""{"data":{"text":"Carpe diem","author":"Horace"},"source":"CMS"}""")
        File(tmp.root, "widgets/TRIVIA.json").writeText("""{"data":{"question":"q","answer":"a"}}""")
        File(tmp.root, CmsStandIn.SETTINGS).writeText("widgetsOff=TRIVIA")
        File(tmp.root, CmsStandIn.DEVICES).writeText("dev-1 tok-1 ${DeviceKey.publicKeyBase64()}\n")
        val base = cms.start()
        PrefsSyncStore(context).saveIdentity(SyncIdentity(base, "dev-1", "tok-1", "venue", cms.signingPublicKey()))
        // The published entries are an hour old and hold empty data, except NEWS_TICKER. The
        // server has no NEWS_TICKER file, so that entry is expected to pass through unchanged.
        val old = Instant.now().minusSeconds(3600).toString()
        val published = mapOf(
            "QUOTES" to WidgetEntry(JsonObject(emptyMap()), old),
            "TRIVIA" to WidgetEntry(JsonObject(emptyMap()), old),
            "NEWS_TICKER" to WidgetEntry(Json.parseToJsonElement("""{"headlines":["h"]}""").jsonObject, old),
        )
        val config = VenueConfig(
            1, GlobalConfig(widgets = published), emptyMap(),
            listOf(PlaylistItem(ScreenType.WIDGETS, widgets = listOf("QUOTES", "NEWS_TICKER"))),
        )
        try {
            // TRIVIA is published but is neither in the playlist nor allowed by the server. The
            // wait ends once it is absent, and the keys left keep the playlist's order.
            val live = widgets(config) { "TRIVIA" !in it }
            assertEquals(listOf("QUOTES", "NEWS_TICKER"), live.keys.toList())
            assertEquals("Horace", live.getValue("QUOTES").data!!["author"]!!.jsonPrimitive.content)
            assertEquals(published["NEWS_TICKER"], live["NEWS_TICKER"])
            // The fetched body is cached under a key that includes the identity's venue name.
            assertNotNull(context.getSharedPreferences("widget_feed", Context.MODE_PRIVATE).getString("body_venue", null))
        } finally {
            cms.stop()
        }
        // The server is stopped and the published entries have no source, so a "CMS" source in
        // this new composition can only come from the cached body.
        assertEquals("CMS", widgets(config) { it["QUOTES"]?.source != null }.getValue("QUOTES").source)
    }

    private fun data(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject
    private fun entry(at: String? = "2025-06-01T11:00:00Z", stale: Boolean = false) =
        WidgetEntry(data("""{"text":"t","author":"a"}"""), at, stale)

    @Test
    fun mergeNeverReplacesFreshWithStaleOrOlder() {
        val shown = mapOf("QUOTES" to entry(at = "2025-06-01T11:00:00Z"), "TRIVIA" to entry(), "NEWS_TICKER" to entry())
        // QUOTES at 10:00Z is older than the shown 11:00Z and is refused. TRIVIA at 13:00+02:00 is
        // the same instant as 11:00Z and stale, so it is refused too. FX_RATES is off and dropped,
        // and NEWS_TICKER is newer but has no data, so it is refused.
        val merged = WidgetFeed.merge(
            shown,
            mapOf(
                "QUOTES" to entry(at = "2025-06-01T10:00:00+00:00"),
                "TRIVIA" to entry(at = "2025-06-01T13:00:00+02:00", stale = true),
                "FX_RATES" to entry(stale = true),
                "NEWS_TICKER" to WidgetEntry(null, "2025-06-01T12:00:00Z"),
            ),
            off = setOf("FX_RATES"),
        )
        // The keys follow the order of the shown map, and the switched-off FX_RATES is absent.
        assertEquals(listOf("QUOTES", "TRIVIA", "NEWS_TICKER"), merged.keys.toList())
        assertEquals(shown["QUOTES"], merged["QUOTES"])
        assertEquals(shown["TRIVIA"], merged["TRIVIA"])
        assertEquals(shown["NEWS_TICKER"], merged["NEWS_TICKER"])
        // At 11:30Z this entry is newer than the shown 11:00Z, so it replaces it even though it is
        // stale. With nothing shown, it is taken as it is.
        val newer = entry(at = "2025-06-01T11:30:00Z", stale = true)
        assertEquals(newer, WidgetFeed.merge(shown, mapOf("QUOTES" to newer))["QUOTES"])
        assertEquals(newer, WidgetFeed.merge(emptyMap(), mapOf("QUOTES" to newer))["QUOTES"])
    }
}
