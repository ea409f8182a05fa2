package com.galbenex.ui

import android.app.Application
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galbenex.BuildConfig
import com.galbenex.commands.CommandExecutor
import com.galbenex.config.ConfigManager
import com.galbenex.pop.PopDb
import com.galbenex.pop.PopLog
import com.galbenex.pop.PopLogger
import com.galbenex.pop.PopSync
import com.galbenex.pop.RoomPopStore
import com.galbenex.radio.Radio
import com.galbenex.sync.ConfigSync
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.FileMediaCache
import com.galbenex.sync.HttpSyncTransport
import com.galbenex.sync.PairingBackoff
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncResult
import com.galbenex.telemetry.Heartbeat
import com.galbenex.telemetry.Watchdog
import com.galbenex.update.BoxPermissions
import com.galbenex.update.OtaInstaller
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A tap while the info panel is visible turns the page; otherwise demo
 * builds and mouse taps open the panel, and any other tap does nothing.
 */
fun screenTapAction(infoVisible: Boolean, demoBuild: Boolean, mouse: Boolean): TapAction =
    when {
        // Checked first, so an open panel always turns the page, even on demo builds.
        infoVisible -> TapAction.NEXT_PAGE
        demoBuild || mouse -> TapAction.OPEN
        else -> TapAction.NONE
    }

class ConfigViewModel(app: Application) : AndroidViewModel(app) {
    /** Start of the current pairing wait; drives the pairing backoff. */
    private var pairingSince: Long? = null

    private val transport = HttpSyncTransport(signer = DeviceKey::sign)
    private val syncStore = PrefsSyncStore(app)

    private val mediaCache = FileMediaCache(File(app.filesDir, "media"))

    private val configSync = ConfigSync(
        baseUrl = "https://cms.signage.example",
        store = syncStore,
        transport = transport,
        media = mediaCache,
        devicePublicKey = DeviceKey::publicKeyBase64,
        embeddedSigningKey = "",
        allowKeyBootstrap = BuildConfig.DEBUG,
    )

    // Proof of Play: aggregates stored in Room and uploaded when due.
    private val popStore = RoomPopStore(PopDb.get(app).dao())
    private val popSync = PopSync(popStore, transport)

    /** Fed by the sync loop; reloads the config when it fires. */
    val watchdog = Watchdog { viewModelScope.launch { load() } }
    /**
     * Conflated, so trySend never suspends or fails for lack of room. Kicks sent before the loop
     * reaches receive() collapse into one pending wake-up.
     */
    private val syncKick = Channel<Unit>(Channel.CONFLATED)

    /** CMS commands polled on each heartbeat. The app-update handler
     *  downloads + installs, and refuses unless OtaInstaller may install. */
    private val commandExecutor = CommandExecutor(
        transport = transport,
        forceSync = { syncKick.trySend(Unit) },
        rebootApp = {
            app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                app.startActivity(it)
                // The process is ended after the launch, so the cleared task starts again in a
                // fresh process. Without a launch intent, nothing happens.
                Runtime.getRuntime().exit(0)
            }
        },
        clearCache = {
            // Drop the cached media, then sync again right away.
            mediaCache.prune(emptySet())
            syncKick.trySend(Unit)
        },
        installApk = { url, sha256 ->
            if (!BoxPermissions.selfUpdates("direct")) {
                // This handler and openStore are gated on opposite results of
                // selfUpdates("direct"). A given build accepts only one of them.
                throw IOException("updates come from Google Play")
            }
            if (!OtaInstaller.canInstall(app)) throw IOException("installs not permitted")
            val apk = File(app.cacheDir, "ota-${sha256.take(12)}.apk")
            OtaInstaller.download(url, sha256, apk)
            OtaInstaller.install(app, apk)
        },
        openStore = {
            // Play build: we cannot install ourselves, so open our Play Store
            // listing.
            if (BoxPermissions.selfUpdates("direct")) {
                throw IOException("not the Google Play build: update it from the CMS")
            }
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(BoxPermissions.storeUri(app.packageName)),
            ).setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                app.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Rethrown as IOException so this failure surfaces the same way as the other
                // handler errors.
                throw IOException("Google Play is not on this box")
            }
            // Bring the app back to the front once the store has had time to
            // update it.
            Handler(Looper.getMainLooper()).postDelayed({
                app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    runCatching { app.startActivity(it) }
                }
            }, BoxPermissions.STORE_RETURN_MS)
        },
    )

    private val manager = ConfigManager(app) {
        // Yields null when sync is not configured or verification throws, so a sync failure is
        // never raised from here.
        if (configSync.isConfigured()) runCatching { configSync.verifiedConfigText() }.getOrNull() else null
    }

    private val _state = MutableStateFlow<ConfigState>(ConfigState.Loading)
    val state: StateFlow<ConfigState> = _state

    /**
     * The demo starts offline (no sync traffic, including pairing polls) until
     * the operator connects, unless the device already has a paired identity.
     */
    private val demoBuild = true
    /**
     * Only a demo build with no paired identity starts offline. A device that is already paired
     * syncs at once.
     */
    private val _offline = MutableStateFlow(demoBuild && syncStore.identity() == null)
    val offline: StateFlow<Boolean> = _offline

    /** Connect now: pairing attempts resume immediately and backoff restarts. */
    fun connect() {
        // A no-op while already online, so a repeat call cannot reset pairingSince partway through
        // a backoff.
        if (!_offline.value) return
        _offline.value = false
        pairingSince = null
        syncKick.trySend(Unit)
    }

    // One-time notice when the demo runs on a phone.
    private val uiPrefs = app.getSharedPreferences("venue_ui", Context.MODE_PRIVATE)
    /**
     * Shown at most once per install, because dismissPhoneNotice() persists the seen flag.
     */
    private val _phoneNotice = MutableStateFlow(
        demoBuild && isPhone(app) && !uiPrefs.getBoolean(PHONE_NOTICE_SEEN, false),
    )
    val phoneNotice: StateFlow<Boolean> = _phoneNotice

    fun dismissPhoneNotice() {
        uiPrefs.edit().putBoolean(PHONE_NOTICE_SEEN, true).apply()
        _phoneNotice.value = false
    }

    /** Pairing code to show while the device awaits approval, or null. */
    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _pairingCode

    private val _sync = MutableStateFlow(SyncSnapshot())
    val sync: StateFlow<SyncSnapshot> = _sync

    /** Whether the info overlay is shown. */
    private val _infoVisible = MutableStateFlow(false)
    val infoVisible: StateFlow<Boolean> = _infoVisible

    /** Non-null while the venue's free trial has ended: the official app to
     *  point to, or empty when none was given. */
    private val _trialEnded = MutableStateFlow<String?>(null)
    val trialEnded: StateFlow<String?> = _trialEnded

    /** Wall-clock stamp (ms) of the last CMS contact: a synced config or the
     *  trial-ended notice. Persisted so it survives restarts; seeded with the
     *  current time when nothing is stored yet. */
    private val _lastContactMs = MutableStateFlow(
        uiPrefs.getLong(LAST_CONTACT, 0L).takeIf { it > 0 }
            ?: System.currentTimeMillis().also { uiPrefs.edit().putLong(LAST_CONTACT, it).apply() },
    )
    val lastContactMs: StateFlow<Long> = _lastContactMs

    /** Device id shown briefly after pairing is approved; cleared after
     *  PAIRED_NOTICE_MS. */
    private val _pairedNotice = MutableStateFlow<String?>(null)
    val pairedNotice: StateFlow<String?> = _pairedNotice

    /** Which page the info overlay shows; reset to 0 whenever it opens. */
    private val _infoPage = MutableStateFlow(0)
    val infoPage: StateFlow<Int> = _infoPage

    /**
     * Unlike showInfo(), this resets the page on every toggle, including when it closes.
     */
    fun toggleInfo() { _infoVisible.value = !_infoVisible.value; _infoPage.value = 0 }
    fun hideInfo() { _infoVisible.value = false }
    /**
     * The page resets only when the overlay goes from hidden to shown. Calling this while already
     * open keeps the current page.
     */
    fun showInfo() { if (!_infoVisible.value) _infoPage.value = 0; _infoVisible.value = true }
    fun infoPageBy(delta: Int) { _infoPage.value += delta }

    /**
     * One full-screen tap decision for the current surface (menu open or
     * closed).
     */
    fun onScreenTap(mouse: Boolean = false) {
        when (screenTapAction(_infoVisible.value, demoBuild, mouse)) {
            TapAction.OPEN -> showInfo()
            TapAction.NEXT_PAGE -> infoPageBy(1)
            TapAction.NONE -> {}
        }
    }

    /** Connectivity callback: an immediate sync attempt instead of waiting
     *  out the poll interval. */
    fun onNetworkAvailable() {
        syncKick.trySend(Unit)
    }

    /** SHA-256 fingerprint of the device public key, formatted for reading. */
    private fun fingerprint(): String? = runCatching {
        val der = Base64.decode(DeviceKey.publicKeyBase64(), Base64.DEFAULT)
        // The first 6 digest bytes give 12 hex digits, grouped by 4 as "XXXX-XXXX-XXXX". A key
        // that fails to decode yields null, not an exception.
        MessageDigest.getInstance("SHA-256").digest(der)
            .take(6).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }.getOrNull()

    private suspend fun publishSnapshot(result: SyncResult) {
        val now = System.currentTimeMillis()
        val prev = _sync.value.kind
        // Both reads run off the main thread. A failing status() becomes null, so a snapshot is
        // still published.
        val (status, fp) = withContext(Dispatchers.IO) {
            runCatching { configSync.status() }.getOrNull() to fingerprint()
        }
        val (kind, detail) = when (result) {
            SyncResult.NotConfigured -> SyncKind.NOT_CONFIGURED to null
            is SyncResult.AwaitingPairing -> SyncKind.AWAITING_PAIRING to null
            SyncResult.Unchanged, is SyncResult.Updated -> SyncKind.SYNCED to null
            is SyncResult.Rejected -> SyncKind.REJECTED to result.reason
            SyncResult.Unpaired -> SyncKind.UNPAIRED to null
            is SyncResult.Failed -> SyncKind.FAILED to result.message
            is SyncResult.TrialEnded -> SyncKind.TRIAL_ENDED to null
        }
        // A failure leaves the trial-ended state as it was.
        when (result) {
            is SyncResult.TrialEnded -> _trialEnded.value = result.officialApp ?: ""
            is SyncResult.Failed -> {}
            else -> _trialEnded.value = null
        }
        // CMS contacts (a sync or the trial-ended notice) stamp lastContactMs;
        // lastSuccessMs only counts a synced config.
        val ok = kind == SyncKind.SYNCED
        // Persisted with the in-memory value so the stamp survives restarts.
        if (ok || kind == SyncKind.TRIAL_ENDED) {
            _lastContactMs.value = now
            uiPrefs.edit().putLong(LAST_CONTACT, now).apply()
        }
        // A just-paired display shows its device id for a few seconds.
        val justPaired = prev == SyncKind.AWAITING_PAIRING && status?.deviceId != null
        if (justPaired) {
            _pairedNotice.value = status?.deviceId
            viewModelScope.launch {
                delay(PAIRED_NOTICE_MS)
                _pairedNotice.value = null
            }
        }
        _sync.value = SyncSnapshot(
            kind = kind,
            detail = detail,
            lastAttemptMs = now,
            lastSuccessMs = if (ok) now else _sync.value.lastSuccessMs,
            status = status,
            keyFingerprint = fp,
        )
    }

    private fun startSync() {
        // Without a configured sync, no loop is started. The config still loads from init.
        if (!configSync.isConfigured()) return
        viewModelScope.launch {
            while (true) {
                if (_offline.value) {
                    // Offline until the operator connects: no pairing code is
                    // shown and no sync request is made until a kick arrives.
                    _pairingCode.value = null
                    val status = withContext(Dispatchers.IO) { runCatching { configSync.status() }.getOrNull() }
                    _sync.value = _sync.value.copy(
                        kind = SyncKind.OFFLINE, detail = null,
                        status = status,
                    )
                    // Any kick wakes this, including network and config kicks. The continue
                    // re-checks the flag, so the loop only leaves the offline branch after
                    // connect() has cleared it.
                    syncKick.receive()
                    continue
                }
                val result = withContext(Dispatchers.IO) {
                    // Every exception from step() becomes Failed, so the loop keeps running. A
                    // message-less exception is reported as "error".
                    runCatching { configSync.step() }
                        .getOrElse { SyncResult.Failed(it.message ?: "error") }
                }
                // Any result other than AwaitingPairing clears the code, so a stale code never
                // stays on screen.
                _pairingCode.value = (result as? SyncResult.AwaitingPairing)?.code
                publishSnapshot(result)
                // The PoP upload, heartbeat and command poll need a paired identity, so they are
                // skipped until one exists.
                val s = syncStore.identity()
                if (s != null) {
                    // Proof of Play: upload the aggregates when due; a
                    // failure never blocks the loop.
                    runCatching { withContext(Dispatchers.IO) { popSync.uploadIfDue(s) } }
                        .onFailure { Log.w(TAG, "PoP upload failed: ${it.message}") }
                    // Heartbeat, then poll the CMS commands.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            val hb = Heartbeat.send(
                                getApplication(), transport,
                                s.baseUrl, s.deviceId, s.token,
                                _sync.value.status?.configHash,
                            )
                            // The heartbeat reply also carries radio and
                            // urgent-notice updates.
                            Radio.onHeartbeatReply(hb)
                            UrgentNotice.onHeartbeatReply(hb)
                            commandExecutor.poll(s)
                        }
                    }.onFailure { Log.w(TAG, "heartbeat/commands failed: ${it.message}") }
                }
                // While the trial-ended notice shows, keep the watchdog fed.
                if (_trialEnded.value != null) watchdog.beat() else watchdog.check()

                when (result) {
                    is SyncResult.Updated -> {
                        Log.i(TAG, "Config v${result.version} verified and applied")
                        // Reload so the newly verified config reaches the state flow.
                        load()
                    }
                    is SyncResult.Rejected -> Log.w(TAG, "Config rejected: ${result.reason}")
                    is SyncResult.Failed -> Log.w(TAG, "Config sync failed: ${result.message}")
                    SyncResult.Unpaired -> Log.w(TAG, "Device no longer paired")
                    is SyncResult.TrialEnded -> Log.i(TAG, "The venue's free trial has ended; showing the notice")
                    SyncResult.Unchanged -> _sync.value.status?.let { st ->
                        Log.d(TAG, "Config unchanged (v${st.configVersion}) device=${st.deviceId} cms=${st.serverUrl}")
                    }
                    is SyncResult.AwaitingPairing -> Log.i(
                        TAG, "Waiting for pairing approval on the CMS Devices page, code ${result.code}",
                    )
                    else -> Unit
                }
                // While waiting for pairing or unpaired, back off; a null delay
                // means give up and go offline again.
                val wait = when (result) {
                    is SyncResult.AwaitingPairing, SyncResult.Unpaired -> {
                        val now = System.currentTimeMillis()
                        // The backoff clock starts at the first AwaitingPairing or Unpaired result
                        // and runs until any other result clears it. For example, if the wait
                        // began at 100_000 and now is 190_000, the backoff sees 90_000 ms elapsed.
                        val since = pairingSince ?: now.also { pairingSince = it }
                        PairingBackoff.delayMs(now - since, demoBuild)
                    }
                    else -> {
                        pairingSince = null
                        CONFIG_POLL_MS
                    }
                }
                // A null backoff ends the pairing attempt. The pending pairing is cleared and the
                // flag set, so the next pass takes the offline branch and blocks there.
                if (wait == null) {
                    Log.i(TAG, "Pairing not approved within an hour; demo app is offline again")
                    withContext(Dispatchers.IO) { syncStore.savePending(null) }
                    _offline.value = true
                } else {
                    // Sleep until the poll interval ends or a kick arrives, whichever comes first.
                    // Because the channel is conflated, several kicks sent during a step cause
                    // only one early wake-up.
                    withTimeoutOrNull(wait) { syncKick.receive() }
                }
            }
        }
    }

    init {
        // Install the on-device log recorder backed by the PoP store.
        PopLog.install(PopLogger(popStore))
        // Load first so a config is shown before the first sync step finishes. PopLog is installed
        // before both, so their logging reaches the PoP store.
        load()
        startSync()
    }

    fun load() {
        viewModelScope.launch {
            manager.loadConfig()
                .onSuccess { _state.value = ConfigState.Ready(it) }
                .onFailure { error ->
                    Log.e(TAG, "Config load failed, using bundled config", error)
                    // The fallback goes to the bundled config, then to a generated default. The
                    // load error message is kept on the Ready state.
                    val fallback = manager.loadBundledConfig().getOrElse { manager.createDefaultConfig() }
                    _state.value = ConfigState.Ready(fallback, error.message)
                }
        }
    }

    private companion object {
        const val TAG = "ConfigViewModel"
        const val PHONE_NOTICE_SEEN = "phone_notice_seen"
        const val LAST_CONTACT = "last_cms_contact_ms"
        const val CONFIG_POLL_MS = 60_000L
        const val MIN_CONFIG_POLL_S = 15
        const val MAX_CONFIG_POLL_S = 600
        /** How long the "paired" banner shows the device id. */
        const val PAIRED_NOTICE_MS = 15_000L

        /** True for a touchscreen device that is neither in TV mode nor a
         *  leanback device. */
        fun isPhone(app: Application): Boolean {
            val ui = app.getSystemService(UiModeManager::class.java)
            // A missing UiModeManager counts as not TV.
            val tv = ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            val pm = app.packageManager
            return !tv && !pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        }
    }
}
