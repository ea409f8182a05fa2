/*
 * Tests over-the-air updates in two ways. The first test pairs the device with a CMS started
 * through AppHost and queues an INSTALL_APK command. It then launches the kiosk activity and
 * follows the acknowledgement and the committed install session up to the system's confirm prompt.
 * The second test calls OtaInstaller.download directly against a TLS PairedCms and expects it to
 * refuse a wrong hash or a plain-http url without leaving a file behind. The two tests use
 * different servers, and stop() works out which one ran.
 */
package com.galbenex.update

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galbenex.AppHost
import com.galbenex.KioskModeActivity
import com.galbenex.PairedCms
import com.galbenex.stubs.CmsDeviceReports
import com.galbenex.stubs.CmsStandIn
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import com.galbenex.waitFor
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaInstallerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built lazily, so the install test, which sets cms and never touches this, does not create
     * it.
     */
    private val paired by lazy { PairedCms(tmp.root, tls = true) }

    private var cms: CmsStandIn? = null

    @After
    fun stop() {
        AppHost.closeAll()
        cms?.stop()
        // A null cms means the download test ran and used paired instead.
        if (cms == null) paired.stop()
    }

    @Test
    fun anInstallCommandDownloadsTheCheckedUpdateAndCommitsItsInstallSession() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // the app's CMS, where this device is paired: its sync loop polls the commands after each heartbeat
        val dir = tmp.newFolder("cms")
        val cms = AppHost.startCms(dir).also { this.cms = it }
        val reports = CmsDeviceReports(cms)
        File(dir, "updates/app.apk").apply { parentFile.mkdirs() }.writeText("the new build")
        // Command id 7 names app.apk in updates/. According to CmsDeviceReports, the device
        // receives it as an https url on the host it asked plus the file's SHA-256.
        File(dir, CmsDeviceReports.COMMANDS).writeText("7 INSTALL_APK {\"update\":\"app.apk\"}\n")
        // Pairs device d1 and token t1 with this device's DeviceKey public key. The identity saved
        // next uses the same id and token.
        File(dir, CmsStandIn.DEVICES).writeText("d1 t1 ${DeviceKey.publicKeyBase64()}\n")
        PrefsSyncStore(app).saveIdentity(SyncIdentity("https://${AppHost.CMS_HOST}", "d1", "t1", "venue", cms.signingPublicKey()))

        val installer = app.packageManager.packageInstaller
        // Stays -1 until the installer reports a created session. It is then used below as the
        // request code for finding the result PendingIntent.
        var session = -1
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { session = sessionId }
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) = Unit
        })

        AppHost.launch(KioskModeActivity::class.java)
        // The ack appears in acks.log only after the app has fetched the command, downloaded the
        // update and reported back.
        waitFor(seen = reports::acks) { reports.acks().isNotEmpty() }
        assertEquals("ok", reports.acks().single().getValue("result").jsonPrimitive.content)
        // the system answers the committed session: the user has to confirm
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // FLAG_NO_CREATE only looks up an existing PendingIntent. The lookup therefore finds one
        // only if the app registered a broadcast to OtaResultReceiver with the session id as its
        // request code; otherwise getBroadcast gives null and send fails. The result is then sent
        // to it as a pending-user-action status carrying the confirm intent.
        PendingIntent.getBroadcast(app, session, Intent(app, OtaResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        // The receiver runs on the main looper, so the broadcast is handled only once it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun anUpdateIsRefusedUnlessHttpsAndItsHashMatches() {
        paired.write("updates/app.apk", "the new build")
        val apk = File(tmp.root, "got.apk")
        // "ab" repeated 32 times gives 64 hex digits, the length of a SHA-256 digest. It is not
        // this file's digest, so the download must fail on the hash check.
        val e = assertThrows(IOException::class.java) { OtaInstaller.download("${paired.identity.baseUrl}/updates/app.apk", "ab".repeat(32), apk) }
        assertTrue(e.message!!.startsWith("OTA hash mismatch"))
        // The mismatching download leaves no file at the target path.
        assertFalse(apk.exists())

        // Same server and file, but over plain http, which is refused with
        // IllegalArgumentException rather than IOException.
        val http = paired.identity.baseUrl.replace("https://", "http://") + "/updates/app.apk"
        assertThrows(IllegalArgumentException::class.java) { OtaInstaller.download(http, "ab".repeat(32), apk) }
        assertFalse(apk.exists())
    }
}
