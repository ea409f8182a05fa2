/*
 * Runs ConfigSync over real HTTP against a local CmsStandIn that serves whatever is in the
 * temporary folder (config.json, settings.properties and media/), so each test steers the CMS by
 * rewriting those files between calls to `step()`. Each step returns a SyncResult, and the tests
 * check it together with what the store, the media cache and the CMS event log hold afterwards.
 * The cases cover pairing, envelope checks (signature, hash, expiry and rollback), media cached by
 * content hash, signed feed requests with a slow clock, revocation and an ended trial.
 */
package com.galbenex.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.BuildConfig
import com.galbenex.config.ConfigManager
import com.galbenex.data.MediaHealth
import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.stubs.CmsStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
    /**
     * The folder's root is the CMS data directory that the helpers below write into.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store by lazy { PrefsSyncStore(context) }
    /**
     * The media cache directory inside the app's files dir, where the cached files are read back
     * from.
     */
    private val cacheDir by lazy { File(context.filesDir, "media") }
    private lateinit var cms: CmsStandIn
    private lateinit var baseUrl: String
    /**
     * Holds 3 000 fixed bytes whose SHA-256 names the cached file.
     */
    private val promo = ByteArray(3000) { (it * 7).toByte() }

    @Before
    fun startCms() {
        // Installed before the CMS starts and before any DeviceKey call.
        AndroidKeyStoreProvider.install()
        cms = CmsStandIn(tmp.root)
        // Written before start, so the first applied config is version 3.
        writeConfig(3)
        baseUrl = cms.start()
    }

    @After
    fun stopCms() = cms.stop()

    /**
     * Writes one ad item of duration 8. With `media = "promo.jpg"` the item ends
     * `,"media":"media:promo.jpg"}]}`; without media it ends `}]}`.
     */
    private fun writeConfig(version: Int, media: String? = null) = File(tmp.root, "config.json").writeText(
        """{"version":$version,"global":{},"zones":{},"playlist":[{"type":"ad","duration":8""" +
            (media?.let { ""","media":"media:$it"}]}""" } ?: "}]}"),
    )

    /**
     * Each call replaces the whole file, so `settings()` with no lines clears every earlier
     * setting.
     */
    private fun settings(vararg lines: String) = File(tmp.root, "settings.properties").writeText(lines.joinToString("\n"))

    /**
     * Puts a file into the CMS's media folder.
     */
    private fun addMedia(name: String, bytes: ByteArray) = File(tmp.root, "media").run {
        mkdirs()
        File(this, name).writeBytes(bytes)
    }

    /**
     * Lowercase hex, the same form that names the files in the cache.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Returns (type, detail) of the newest CMS event; it throws if either field is missing.
     */
    private fun lastEvent() = cms.events().last().let { it["type"]!!.jsonPrimitive.content to it["detail"]!!.jsonPrimitive.content }

    /** ConfigSync joined as ConfigViewModel joins it, pointed at the stand-in. */
    private fun sync(clock: () -> Long = System::currentTimeMillis, cache: MediaCache = FileMediaCache(cacheDir)) = ConfigSync(
        baseUrl = baseUrl,
        store = store,
        transport = HttpSyncTransport(signer = DeviceKey::sign, clock = clock),
        media = cache,
        devicePublicKey = DeviceKey::publicKeyBase64,
        allowKeyBootstrap = BuildConfig.DEBUG,
        clock = clock,
    )

    /** Pairs through the stand-in's automatic approval and applies its first config. */
    private fun paired(sync: ConfigSync = sync()): ConfigSync {
        // With auto-approve on, the first step asks for pairing and the second one is approved and
        // applies the config.
        settings("autoApprove=true")
        assertTrue(sync.step() is SyncResult.AwaitingPairing)
        assertTrue(sync.step() is SyncResult.Updated)
        return sync
    }

    /** Serves the stand-in's envelope through [change], as a forger in the path would. */
    private fun serveChanged(change: (JsonObject) -> JsonObject) =
        cms.route("GET", "/api/v1/devices/([^/]+)/config", signed = true) { CmsStandIn.json(200, change(cms.envelope(it.device!!))) }

    /**
     * Returns a copy in which the Int `key` inside the nested object `part` is replaced; for
     * example, `with("payload", "version", 9)`.
     */
    private fun JsonObject.with(part: String, key: String, value: Int) =
        JsonObject(this + (part to JsonObject(getValue(part).jsonObject + (key to JsonPrimitive(value)))))

    @Test
    fun pairsOnTheOperatorsApprovalThenAppliesTheSignedConfig() {
        val sync = sync()
        val waiting = sync.step() as SyncResult.AwaitingPairing
        // The code returned by the step is the one the status shows.
        assertEquals(waiting.code, sync.status().pairingCode)
        // Stepping again while unapproved gives an equal result with the same code.
        assertEquals(waiting, sync.step())
        // True when the CMS knows the code.
        assertTrue(cms.approve(waiting.code))

        assertEquals(SyncResult.Updated(3), sync.step())
        val status = sync.status()
        assertEquals(cms.devices().single().id, status.deviceId)
        assertEquals(3L, status.configVersion)
        assertNull(status.pairingCode)
        // Pairing stores the CMS's signing key in the identity.
        assertEquals(cms.signingPublicKey(), store.identity()!!.signingKey)
        // An applied config is logged with an empty detail.
        assertEquals("config_applied" to "", lastEvent())
    }

    @Test
    fun anExpiredPairingRequestIsStartedAgain() {
        sync().step()
        // The first step leaves a pending pairing request in the store.
        val first = store.pending()!!
        // A clock exactly at `expiresAt` already counts as expired, so a new request with a new id
        // is made.
        val later = sync(clock = { first.expiresAt })
        assertTrue(later.step() is SyncResult.AwaitingPairing)
        assertNotEquals(first.pairingId, store.pending()!!.pairingId)
    }

    @Test
    fun cachesTheListedMediaAndHandsTheAppLocalPaths() = runBlocking {
        addMedia("promo.jpg", promo)
        // The file is in the CMS folder but not in the config.
        addMedia("old.mp4", byteArrayOf(1, 2, 3))
        writeConfig(3, media = "promo.jpg")
        val sync = paired()
        // The cache name is the content hash plus the original extension.
        val cached = File(cacheDir, sha256(promo) + ".jpg")
        assertArrayEquals(promo, cached.readBytes())
        // ConfigManager reads the verified config, whose media reference now points at the local
        // cached file.
        val config = ConfigManager(context) { sync.verifiedConfigText() }.loadConfig().getOrThrow()
        assertEquals(cached.absolutePath, config.playlist.single().media)

        File(tmp.root, "media/old.mp4").delete()
        writeConfig(4, media = "promo.jpg")
        assertEquals(SyncResult.Updated(4), sync.step())
        // After the update the cache holds only the listed file.
        assertEquals(listOf(cached.name), cacheDir.list()!!.toList())
    }

    @Test
    fun signsTheDeviceRequestsTheCmsChecks() {
        paired()
        // The route echoes the path it received, under the same signature check as the other
        // device routes.
        cms.route("GET", "/api/v1/devices/([^/]+)/widgets", signed = true) { CmsStandIn.json(200, JsonPrimitive(it.pathAndQuery)) }
        // A base URL stored with a trailing slash still signs the feeds.
        val auth = DeviceRequestAuth({ store.identity()?.let { it.copy(baseUrl = it.baseUrl + "/") } }, DeviceKey::sign)
        // Returns the URL and headers to send.
        val request = auth.authorize("$baseUrl/api/v1/devices/any/widgets?lang=bg", 0)!!
        val c = URL(request.url).openConnection() as HttpURLConnection
        request.headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        // A 200 from a signed route means the signature was accepted.
        assertEquals(200, c.responseCode)

        // A device clock 10 minutes slow is refused once, learns the CMS clock and is let in.
        val slow = sync(clock = { System.currentTimeMillis() - 600_000 })
        // The step ends Unchanged rather than Unpaired, and the identity stays.
        assertEquals(SyncResult.Unchanged, slow.step())
        assertNotNull(store.identity())
    }

    @Test
    fun aForgedEnvelopeIsRejectedAndTheAppliedOneKept() {
        val sync = paired()
        // Changing the signed payload breaks the signature.
        serveChanged { it.with("payload", "version", 9) }
        assertEquals(SyncResult.Rejected("bad signature"), sync.step())
        // Changing the config but not the payload passes the signature and fails the hash check.
        serveChanged { it.with("config", "version", 9) }
        assertEquals(SyncResult.Rejected("hash mismatch"), sync.step())
        assertEquals("config_rejected" to "hash mismatch", lastEvent())
        // The applied version 3 is kept.
        assertEquals(3L, sync.status().configVersion)
    }

    @Test
    fun anExpiredOrOlderEnvelopeIsRejected() {
        writeConfig(5)
        val sync = paired()
        // Envelopes valid for 0 hours are already expired when they arrive.
        settings("envelopeHours=0")
        writeConfig(6)
        assertEquals(SyncResult.Rejected("expired"), sync.step())
        // Clears envelopeHours so that only the version check is left.
        settings()
        writeConfig(4)
        // Version 4 is below the applied 5.
        assertEquals(SyncResult.Rejected("rollback"), sync.step())
        assertEquals(5L, sync.status().configVersion)
    }

    @Test
    fun mediaThatFailsItsHashRejectsTheConfig() {
        addMedia("promo.jpg", promo)
        writeConfig(3, media = "promo.jpg")
        // The media route serves the bytes reversed, so their hash no longer matches.
        cms.route("GET", "/api/v1/devices/([^/]+)/media/([0-9a-f]{64})", signed = true) { CmsStandIn.Reply(200, promo.reversedArray()) }
        val sync = sync()
        settings("autoApprove=true")
        // The settings are written after the sync is built; this first step only asks for pairing.
        sync.step()
        assertEquals(SyncResult.Rejected("media hash mismatch: promo.jpg"), sync.step())
        // Nothing is stored, and no part of the bad file stays in the cache.
        assertNull(store.storedConfig())
        assertEquals(emptyList<String>(), cacheDir.list()!!.toList())
        assertEquals("media_rejected" to "promo.jpg", lastEvent())
    }

    @Test
    fun mediaThatDoesNotFitIsSkippedAndReported() {
        addMedia("promo.jpg", promo)
        writeConfig(3, media = "promo.jpg")
        // A required free space of 2^60 bytes means no file fits, yet the config is still applied.
        paired(sync(cache = FileMediaCache(cacheDir, minFreeBytes = 1L shl 60)))
        assertEquals(3L, store.storedConfig()!!.version)
        assertEquals(MediaHealth.Skipped(1, promo.size.toLong()), MediaHealth.skipped.value)
        // The 3 000 bytes show as "1 MB".
        assertTrue(lastEvent().second.startsWith("1 file(s), 1 MB; about "))
        assertEquals("media_skipped", lastEvent().first)
    }

    @Test
    fun anUnchangedConfigIsNotFetchedAgainButItsMissingMediaIs() {
        addMedia("promo.jpg", promo)
        writeConfig(3, media = "promo.jpg")
        val sync = paired()
        // The same version is not fetched again.
        assertEquals(SyncResult.Unchanged, sync.step())
        // Empties the cache, so the next step fetches the missing media again and reports
        // Updated(3).
        cacheDir.listFiles()!!.forEach { it.delete() }
        assertEquals(SyncResult.Updated(3), sync.step())
        assertArrayEquals(promo, File(cacheDir, sha256(promo) + ".jpg").readBytes())
    }

    @Test
    fun aRevokedDevicePairsAgain() {
        val sync = paired()
        // Emptying the device list revokes the device.
        File(tmp.root, CmsStandIn.DEVICES).writeText("")
        assertEquals(SyncResult.Unpaired, sync.step())
        assertNull(store.identity())
        assertTrue(sync.step() is SyncResult.AwaitingPairing)
        assertEquals(SyncResult.Updated(3), sync.step())
        // After pairing again the CMS lists one device.
        assertEquals(1, cms.devices().size)
    }

    @Test
    fun anEndedTrialIsShownAndThePairingKept() {
        val sync = paired()
        // Both settings apply on the next step, and the official app URL comes back in the result.
        settings("trialEnded=true", "officialApp=https://example.org/app")
        assertEquals(SyncResult.TrialEnded("https://example.org/app"), sync.step())
        // The identity is kept while the trial is ended.
        assertNotNull(store.identity())
    }
}
