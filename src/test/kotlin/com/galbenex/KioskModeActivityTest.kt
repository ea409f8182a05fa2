package com.galbenex

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.galbenex.config.ConfigManager
import com.galbenex.stubs.CmsStandIn
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import com.galbenex.ui.UrgentNotice
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as its host starts it: boot, the kiosk activity on a TV screen, the CMS stand-in as its CMS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class KioskModeActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var cms: CmsStandIn? = null

    @After
    fun stop() {
        AppHost.closeAll()
        cms?.stop()
        UrgentNotice.onHeartbeatReply("{}")
    }

    private fun cms(settings: String = "autoApprove=true"): CmsStandIn {
        File(tmp.root, CmsStandIn.CONFIG).writeText(
            """{"version":9,"global":{"languages":{"selected":["en"]}},"zones":{"lagoon":{"name":{"en":"Lagoon","bg":"Лагуна"},"type":"pool"}},
            "playlist":[{"type":"spa","zoneId":"lagoon"}]}""",
        )
        File(tmp.root, CmsStandIn.SETTINGS).writeText(settings)
        return AppHost.startCms(tmp.root).also { cms = it }
    }

    /** A device the stand-in already knows, as after an earlier pairing. */
    private fun pairedBefore(cms: CmsStandIn) {
        File(tmp.root, CmsStandIn.DEVICES).writeText("d1 t1 ${DeviceKey.publicKeyBase64()}\n")
        PrefsSyncStore(app).saveIdentity(SyncIdentity("https://${AppHost.CMS_HOST}", "d1", "t1", "venue", cms.signingPublicKey()))
    }

    private fun start(): KioskModeActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        return AppHost.launch(KioskModeActivity::class.java)
    }

    @Test
    fun startsOnTheBundledConfigThenShowsTheSyncedOneAfterPairing() {
        cms()
        val screen = start()
        waitFor(seen = screen::screenTexts) { screen.screenTexts().any { it in BUNDLED_FIRST_SCREEN } }
        // a demo build opens the info panel on a tap; the next tap turns to the CMS page
        screen.tap()
        screen.tap()
        screen.click("Connect")
        waitFor { "Pair this display" in screen.screenTexts() }
        waitFor { cms!!.devices().firstOrNull()?.let { "Paired as ${it.id}" in screen.screenTexts() } == true }
        waitFor { "LAGOON" in screen.screenTexts() }
    }

    @Test
    fun bootStartsTheKioskActivity() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(KioskModeActivity::class.java.name, started.component?.className)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON).setPackage(app.packageName))
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun overlaysShowFromTheStatesThatCauseThem() {
        UrgentNotice.onHeartbeatReply("""{"urgent":{"id":"u1","texts":{"en":"Pool closed","bg":"Басейнът е затворен"}}}""")
        val urgent = start()
        waitFor { urgent.screenTexts().containsAll(listOf("Басейнът е затворен", "Pool closed")) }
        UrgentNotice.onHeartbeatReply("{}")

        val manager = ConfigManager(app)
        val bundled = runBlocking { manager.loadConfig().getOrThrow() }
        runBlocking { manager.saveConfig(bundled.copy(global = bundled.global.copy(stopAt = 1L))).getOrThrow() }
        val stopped = start()
        // in the venue's first language
        waitFor { "Този дисплей е спрян от обекта." in stopped.screenTexts() }
        runBlocking { manager.resetToBundled().getOrThrow() }

        // paired, no contact for 15 days and the CMS out of reach
        pairedBefore(cms())
        cms!!.stop()
        app.getSharedPreferences("venue_ui", Context.MODE_PRIVATE).edit()
            .putLong("last_cms_contact_ms", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        val silent = start()
        waitFor { "Свържете този дисплей" in silent.screenTexts() }
    }

    @Test
    fun anEndedTrialShowsItsCardWithTheOfficialApp() {
        pairedBefore(cms("trialEnded=true\nofficialApp=https://play.example/app"))
        val screen = start()
        waitFor { "The free trial has ended" in screen.screenTexts() }
        assertTrue("Scan to get the official app" in screen.screenTexts())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun aPhoneShowsItsNoticeOnceUntilClosed() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        val screen = AppHost.launch(KioskModeActivity::class.java)
        waitFor { "This is a demo for TV screens" in screen.screenTexts() }
        screen.click("Tap to continue")
        waitFor { "This is a demo for TV screens" !in screen.screenTexts() }
        assertTrue(app.getSharedPreferences("venue_ui", Context.MODE_PRIVATE).getBoolean("phone_notice_seen", false))
    }

    private companion object {
        /** A text of the bundled config's first screen (its INFO clock page's world clocks or forecast), in its two languages, which alternate on the wall clock. */
        val BUNDLED_FIRST_SCREEN = setOf("Лондон", "London", "NEXT DAYS", "СЛЕДВАЩИТЕ ДНИ")
    }
}
