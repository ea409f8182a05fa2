package com.galbenex.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.BuildConfig
import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.stubs.CmsStandIn
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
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

@RunWith(RobolectricTestRunner::class)
class ConfigSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store by lazy { PrefsSyncStore(context) }
    private val cache by lazy { FileMediaCache(File(context.filesDir, "media")) }
    private lateinit var cms: CmsStandIn
    private lateinit var baseUrl: String

    @Before
    fun startCms() {
        AndroidKeyStoreProvider.install()
        cms = CmsStandIn(tmp.root)
        writeConfig(3)
        baseUrl = cms.start()
    }

    @After
    fun stopCms() = cms.stop()

    private fun writeConfig(version: Int, media: String = "") = File(tmp.root, "config.json").writeText(
        """{"version":$version,"global":{},"zones":{},"playlist":[{"type":"ad","duration":8.0$media}]}""",
    )

    /** ConfigSync joined as ConfigViewModel joins it, pointed at the stand-in. */
    private fun sync(clock: () -> Long = System::currentTimeMillis) = ConfigSync(
        baseUrl = baseUrl,
        store = store,
        transport = HttpSyncTransport(signer = DeviceKey::sign),
        media = cache,
        devicePublicKey = DeviceKey::publicKeyBase64,
        allowKeyBootstrap = BuildConfig.DEBUG,
        clock = clock,
    )

    @Test
    fun pairsOnTheOperatorsApprovalThenAppliesTheSignedConfig() {
        val sync = sync()
        val waiting = sync.step() as SyncResult.AwaitingPairing
        assertEquals(waiting.code, sync.status().pairingCode)
        assertEquals(waiting, sync.step())
        assertTrue(cms.approve(waiting.code))

        assertEquals(SyncResult.Updated(3), sync.step())
        val status = sync.status()
        assertEquals(cms.devices().single().id, status.deviceId)
        assertEquals(3L, status.configVersion)
        assertNull(status.pairingCode)
        assertEquals(cms.signingPublicKey(), store.identity()!!.signingKey)
        assertEquals("config_applied", cms.events().single()["type"]!!.jsonPrimitive.content)
    }
}
