package com.galbenex.update

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galbenex.PairedCms
import com.galbenex.commands.CommandExecutor
import com.galbenex.stubs.CmsDeviceReports
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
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
    private val paired by lazy { PairedCms(tmp.root, tls = true) }

    @Before
    fun publishUpdate() = paired.write("updates/app.apk", "the new build")

    @After
    fun stop() = paired.stop()

    @Test
    fun anInstallCommandDownloadsTheCheckedUpdateAndCommitsItsInstallSession() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        paired.write(CmsDeviceReports.COMMANDS, "7 INSTALL_APK {\"update\":\"app.apk\"}\n")
        // the app-update handler as the view model hands it over
        val executor = CommandExecutor(
            paired.transport, {}, {}, {},
            installApk = { url, sha256 ->
                if (!OtaInstaller.canInstall(app)) throw IOException("installs not permitted")
                val apk = File(app.cacheDir, "ota-${sha256.take(12)}.apk")
                OtaInstaller.download(url, sha256, apk)
                OtaInstaller.install(app, apk)
            },
            openStore = {},
        )

        val installer = app.packageManager.packageInstaller
        var session = -1
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { session = sessionId }
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) = Unit
        })

        executor.poll(paired.identity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ok", paired.reports.acks().single().getValue("result").jsonPrimitive.content)
        // the system answers the committed session: the user has to confirm
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        PendingIntent.getBroadcast(app, session, Intent(app, OtaResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun anUpdateIsRefusedUnlessHttpsAndItsHashMatches() {
        val apk = File(tmp.root, "got.apk")
        val e = assertThrows(IOException::class.java) { OtaInstaller.download("${paired.identity.baseUrl}/updates/app.apk", "ab".repeat(32), apk) }
        assertTrue(e.message!!.startsWith("OTA hash mismatch"))
        assertFalse(apk.exists())

        val http = paired.identity.baseUrl.replace("https://", "http://") + "/updates/app.apk"
        assertThrows(IllegalArgumentException::class.java) { OtaInstaller.download(http, "ab".repeat(32), apk) }
        assertFalse(apk.exists())
    }
}
