/*
 * Runs ConfigViewModel against a CMS started by AppHost from the temporary folder. The config
 * served is version 9 with one info item. Time-based behaviour (offline start, pairing backoff) is
 * advanced by idling the main looper, and the tests wait on the model's flows. Tap routing is
 * checked both through the pure function and through the model's panel state.
 */
package com.galbenex.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galbenex.AppHost
import com.galbenex.stubs.CmsStandIn
import com.galbenex.waitFor
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The view model against the CMS stand-in; its own clock follows the main looper's (instrumented package). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.galbenex.ui"])
class ConfigViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the shared preferences again.
     */
    private val prefs get() = app.getSharedPreferences("venue_ui", Context.MODE_PRIVATE)
    private lateinit var cms: CmsStandIn

    @Before
    fun startCms() {
        // Written before the CMS starts, so syncing ends on version 9.
        File(tmp.root, "config.json").writeText("""{"version":9,"global":{},"zones":{},"playlist":[{"type":"info"}]}""")
        // Set in @Before, so every test has a running CMS.
        cms = AppHost.startCms(tmp.root)
    }

    @After
    fun stopCms() = cms.stop()

    @Test
    fun tapsOpenThePanelOnADemoBuildThenTurnItsPages() {
        // Without a mouse, a tap on this kind of build does nothing; with one, it opens the panel.
        // Once the panel is open, a tap turns the page.
        assertEquals(TapAction.NONE, screenTapAction(infoVisible = false, demoBuild = false, mouse = false))
        assertEquals(TapAction.OPEN, screenTapAction(infoVisible = false, demoBuild = false, mouse = true))
        assertEquals(TapAction.NEXT_PAGE, screenTapAction(infoVisible = true, demoBuild = true, mouse = true))
        val vm = ConfigViewModel(app)
        // The first tap opens the panel on page 0, and the next two turn it to page 2.
        repeat(3) { vm.onScreenTap() }
        assertEquals(true to 2, vm.infoVisible.value to vm.infoPage.value)
        vm.toggleInfo()
        // Closing the panel resets the page to 0.
        assertEquals(false to 0, vm.infoVisible.value to vm.infoPage.value)
    }

    @Test
    fun theDemoStaysOfflineUntilConnectThenPairsSyncsAndStampsTheContact() {
        // The stored contact time is shown until a new contact replaces it.
        prefs.edit().putLong("last_cms_contact_ms", 1_000L).commit()
        val vm = ConfigViewModel(app)
        // The demo starts offline and asks for no pairing code.
        waitFor { vm.sync.value.kind == SyncKind.OFFLINE }
        assertNull(vm.pairingCode.value)
        assertEquals(1_000L, vm.lastContactMs.value)
        assertNull(vm.sync.value.status?.pairingCode)

        // Only connect starts pairing and ends offline mode.
        vm.connect()
        waitFor { vm.pairingCode.value != null }
        assertEquals(false, vm.offline.value)
        assertTrue(cms.approve(vm.pairingCode.value!!))
        // The approved device applies config version 9.
        waitFor { (vm.state.value as? ConfigState.Ready)?.config?.version == 9 }
        assertEquals(SyncKind.SYNCED, vm.sync.value.kind)
        // The paired notice carries the new device's id.
        assertEquals(cms.devices().single().id, vm.pairedNotice.value)
        assertTrue(vm.lastContactMs.value > 1_000L)
        // The new contact time is written back under the same key.
        assertEquals(vm.lastContactMs.value, prefs.getLong("last_cms_contact_ms", 0))
    }

    @Test
    fun pairingBacksOffThenTheDemoGivesUpAndGoesOfflineAfterAnHour() {
        val vm = ConfigViewModel(app)
        waitFor { vm.sync.value.kind == SyncKind.OFFLINE }
        vm.connect()
        waitFor { vm.sync.value.kind == SyncKind.AWAITING_PAIRING }
        // nobody approves: the backoff runs out of its hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        waitFor { vm.offline.value && vm.sync.value.kind == SyncKind.OFFLINE }
        // Giving up also clears the pairing code.
        assertNull(vm.pairingCode.value)
        assertNull(vm.sync.value.status?.pairingCode)
    }
}
