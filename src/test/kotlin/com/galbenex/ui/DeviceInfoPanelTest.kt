/*
 * Renders DeviceInfoPanel in an activity launched through AppHost and reads the texts on each
 * page, switching pages through Compose state. The panel reads shared Diagnostics and Radio state,
 * which the test seeds before rendering and `reset` clears afterwards so later tests do not see
 * it. The config has a pool zone with an HTTP source and a sauna zone fed by a CMS sensor id.
 */
package com.galbenex.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.galbenex.click
import com.galbenex.AppHost
import com.galbenex.data.Diagnostics
import com.galbenex.data.SourceHealthEvent
import com.galbenex.idle
import com.galbenex.model.SensorSourceType
import com.galbenex.model.VenueConfig
import com.galbenex.radio.Radio
import com.galbenex.screenTexts
import com.galbenex.waitFor
import com.galbenex.sync.SyncStatus
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoPanelTest {
    /**
     * The pool source URL carries a `key` query value, and the sauna uses sensor `s9`.
     */
    private val config = Json.decodeFromString<VenueConfig>(
        """{"version":7,"playlist":[],
        "global":{"timezone":"Europe/Sofia","worldClocks":[{"city":"London","timezone":"Europe/London"}]},
        "zones":{"pool":{"name":{"en":"Pool"},"type":"pool","sources":[{"id":"lan","adapter":"shelly-gen2","http":{"url":"https://10.0.0.5/rpc?key=secret","pollSeconds":30}}]},
        "sauna":{"name":{"en":"Sauna"},"type":"sauna","sensorId":"s9"}}}""",
    )

    @After
    fun reset() {
        // Closes the launched activity first, then clears the shared state.
        AppHost.closeAll()
        Diagnostics.resetSourceIssues()
        Diagnostics.cmsSensorIds.value = null
        Diagnostics.cmsSensorsAtMs.value = null
        Radio.onHeartbeatReply("{}")
    }

    @Test
    fun pagesShowEverySectionWrapAroundAndConnectCallsBack() {
        // Marks the pool's `lan` source as failing with an HTTP timeout.
        Diagnostics.onHealth(SourceHealthEvent("pool", SensorSourceType.HTTP, ok = false, reason = "timeout", sourceId = "lan"))
        // The CMS delivers only `s1`, so the sauna's `s9` is reported as missing.
        Diagnostics.cmsSensorIds.value = setOf("s1")
        Diagnostics.cmsSensorsAtMs.value = 1_000L
        // Gives a station whose URL has a `token` query value, at volume 0.1.
        Radio.onHeartbeatReply("""{"radio":{"url":"https://radio.example/live?token=x","station":"jazz","name":"Jazz FM","volume":0.1}}""")
        // An offline snapshot with pairing code 123456 and the note "spring".
        val status = SyncSnapshot(
            SyncKind.OFFLINE,
            status = SyncStatus("https://cms.signage.example", null, null, 4, "123456", 2_000_000_000_000L, note = "spring"),
        )
        // State-backed, so assigning `page` recomposes the panel.
        var page by mutableIntStateOf(0)
        var connects = 0
        // "bad json" is the reason shown for falling back to the bundled config.
        val screen = AppHost.launch(ComponentActivity::class.java) { DeviceInfoPanel(status, config, "bad json", page, onConnect = { connects++ }) }
        // the device facts load off the main thread: the pages are read once they are in
        waitFor { screen.screenTexts().let { it[it.indexOf("Model") + 1] != "—" } }
        // Reads six pages for five: index 5 wraps back to the first page.
        val pages = (0..5).map { page = it; idle(); screen.screenTexts() }

        assertTrue(pages[0].toString(), pages[0].containsAll(listOf("Player info", "Page 1 of 5", "Device", "1.24-demo", "From the CMS")))
        assertTrue(pages[1].toString(), pages[1].containsAll(listOf("https://cms.signage.example", "HTTPS", "Offline (demo)", "123456", "Connect")))
        assertTrue(pages[2].toString(), pages[2].containsAll(listOf("7", "4", "spring", "• Showing the bundled config: bad json", "• pool: source down (HTTP timeout)")))
        // Query values are masked after `key=`, and an https URL is labelled HTTPS.
        assertTrue(pages[3].toString(), pages[3].containsAll(listOf("Pool", "lan · HTTPS", "https://10.0.0.5/rpc?key=…", "Adapter shelly-gen2", "Every 30 s", "Failing: HTTP timeout")))
        // `s9` is not among the CMS ids, so the panel says the CMS does not deliver it.
        assertTrue(pages[3].toString(), pages[3].containsAll(listOf("Sauna", "CMS sensor feed", "s9", "The CMS does not deliver this sensor")))
        // Volume 0.1 is shown as 10%, and the token in the URL is masked.
        assertTrue(pages[4].toString(), pages[4].containsAll(listOf("Jazz FM", "https://radio.example/live?token=…", "10%", "Page 5 of 5")))
        // The world clock line starts with the city name.
        assertTrue(pages[4].any { it.startsWith("London ") })
        assertEquals(pages[0], pages[5])

        // Goes back to the page with the Connect button.
        page = 1
        idle()
        screen.click("Connect")
        // One click gives exactly one callback.
        assertEquals(1, connects)
    }
}
