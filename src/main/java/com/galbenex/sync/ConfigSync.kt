package com.galbenex.sync

import com.galbenex.data.MediaHealth
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** One synchronization step: pair if needed, fetch, verify, cache media, swap. */
class ConfigSync(
    private val baseUrl: String,
    private val store: SyncStore,
    private val transport: SyncTransport,
    private val media: MediaCache,
    private val devicePublicKey: () -> String,
    /** Server signing key embedded in the build; blank when there is none. */
    private val embeddedSigningKey: String = "",
    /** Allow taking the signing key from the pairing approval or the cloud
        when no key is embedded. */
    private val allowKeyBootstrap: Boolean = false,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Held in memory only, so after a restart the first event is sent again.
    private var lastReported: String? = null // dedupes the cloud event log

    fun isConfigured(): Boolean = baseUrl.isNotBlank()

    /** Local view of sync state for the status panel / dashboard. */
    fun status(): SyncStatus {
        val identity = store.identity()
        // An expired request is hidden, and a code is shown only while unpaired.
        val pending = store.pending()?.takeIf { it.expiresAt > clock() }
        val stored = store.storedConfig()
        val payload = stored?.let {
            runCatching {
                Json.parseToJsonElement(it.envelopeText).jsonObject["payload"]?.jsonObject
            }.getOrNull()
        }
        return SyncStatus(
            serverUrl = baseUrl,
            deviceId = identity?.deviceId,
            tenantId = identity?.tenantId,
            configVersion = store.storedConfig()?.version,
            pairingCode = if (identity == null) pending?.code else null,
            pairingExpiresAt = if (identity == null) pending?.expiresAt else null,
            issuedAt = payload?.get("issuedAt")?.jsonPrimitive?.longOrNull,
            expiresAt = payload?.get("expiresAt")?.jsonPrimitive?.longOrNull,
            note = payload?.get("note")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
            configHash = payload?.get("configHash")?.jsonPrimitive?.contentOrNull,
        )
    }

    fun step(): SyncResult {
        if (!isConfigured()) return SyncResult.NotConfigured
        return try {
            val identity = store.identity() ?: run {
                when (val paired = pair()) {
                    is Paired -> paired.identity
                    is Waiting -> return SyncResult.AwaitingPairing(paired.code)
                    is PairFailed -> return SyncResult.Failed(paired.message)
                }
            }
            fetch(identity)
        } catch (e: IOException) {
            // Only IOException becomes Failed; other exceptions reach the caller.
            SyncResult.Failed(e.message ?: "network error")
        }
    }

    /**
     * Re-verify the locally stored envelope and return its config text with
     * media references rewritten to local paths of cached files. Null when
     * unpaired, nothing is cached or the cache no longer verifies.
     */
    fun verifiedConfigText(): String? {
        val identity = store.identity() ?: return null
        val stored = store.storedConfig() ?: return null
        val verifier = ConfigVerifier(signingKeyBase64 = identity.signingKey)
        val result = verifier.verify(
            stored.envelopeText,
            VerifyExpectation(
                deviceId = identity.deviceId,
                tenantId = identity.tenantId,
                nowMs = clock(),
                checkExpiry = false,
            ),
        )
        val ok = result as? Verification.Ok ?: return null
        val payload = ok.payload
        val config = Json.parseToJsonElement(ok.configText)
        val byName = payload.media.associateBy { it.name }
        val localized = MediaRefs.rewrite(config) { name ->
            byName[name]?.takeIf { media.has(it) }?.let { media.path(it) }
        }
        return localized.toString()
    }

    private sealed interface PairStep

    private data class Paired(val identity: SyncIdentity) : PairStep

    private data class Waiting(val code: String) : PairStep

    private data class PairFailed(val message: String) : PairStep

    private fun pair(): PairStep {
        // A locally expired request is not polled; a new one is started below.
        val pending = store.pending()?.takeIf { it.expiresAt > clock() }
        if (pending != null) {
            when (val poll = transport.pollPairing(baseUrl, pending.pairingId)) {
                PairingPoll.Pending -> return Waiting(pending.code)
                PairingPoll.Expired -> Unit // fall through: start a fresh request
                is PairingPoll.Approved -> {
                    // Pin key: the embedded key, or - when bootstrap is
                    // allowed - the key from the approval or the cloud.
                    val signingKey = embeddedSigningKey.ifBlank {
                        if (allowKeyBootstrap) {
                            // A blank key in the approval counts as absent, and the cloud key is
                            // fetched instead.
                            poll.signingKey?.ifBlank { null } ?: transport.fetchSigningKey(baseUrl)
                        } else {
                            ""
                        }
                    }
                    // Without an embedded key and with bootstrap off this is always reached. The
                    // pending request stays stored, so the next step polls it again.
                    if (signingKey.isBlank()) {
                        return PairFailed("no signing key configured")
                    }
                    val identity = SyncIdentity(
                        baseUrl = baseUrl,
                        deviceId = poll.deviceId,
                        token = poll.token,
                        tenantId = poll.tenantId,
                        signingKey = signingKey,
                    )
                    // The identity is saved before the pending request is cleared. If the clear
                    // never happens, the stored identity already makes step skip pairing.
                    store.saveIdentity(identity)
                    store.savePending(null)
                    return Paired(identity)
                }
            }
        }
        val start = transport.startPairing(baseUrl, devicePublicKey())
        store.savePending(start)
        return Waiting(start.code)
    }

    /** Report a status event to the cloud's log, once per distinct event. */
    private fun report(identity: SyncIdentity, type: String, detail: String, version: Long?) {
        val key = "$type|$detail|$version"
        // Only the last sent event is remembered, so alternating events are each sent again.
        if (key == lastReported) return
        try {
            transport.reportEvent(identity.baseUrl, identity.deviceId, identity.token, type, detail, version)
            // Set only after a successful send, so a failed send is retried on the next identical
            // event.
            lastReported = key
        } catch (_: IOException) {
            // best effort - the same event is tried again next time
        }
    }

    /**
     * Media left out of the cache for lack of room; every change is
     * mirrored into [MediaHealth].
     */
    private var skipped: List<MediaRef> = emptyList()

    private fun setSkipped(value: List<MediaRef>) {
        skipped = value
        MediaHealth.setSkipped(value.size, value.sumOf { it.size })
    }

    /** Download every missing media item, verifying each against its hash.
     *  Over-budget files are SKIPPED (recorded, not failed); content that
     *  fails verification is a genuine problem and rejects the config.
     *  Returns a rejection result, or null when all files are placed. */
    private fun downloadMissingMedia(identity: SyncIdentity, payload: SignedPayload): SyncResult.Rejected? {
        val skippedNow = mutableListOf<MediaRef>()
        for (ref in payload.media.filterNot { media.has(it) }) {
            if (!media.fits(ref)) {
                skippedNow.add(ref)
                continue
            }
            val stored = media.store(ref) { out ->
                transport.downloadMedia(identity.baseUrl, identity.deviceId, identity.token, ref.sha256, out)
            }
            if (!stored) {
                // A failed store that no longer fits counts as out of room, not as a hash
                // mismatch. Space may have run out during the download.
                if (!media.fits(ref)) {
                    skippedNow.add(ref)
                    continue
                }
                report(identity, "media_rejected", ref.name, payload.version)
                return SyncResult.Rejected("media hash mismatch: ${ref.name}")
            }
        }
        // Replaces the whole list each pass, so entries placed since the last pass drop out of it.
        setSkipped(skippedNow)
        return null
    }

    /**
     * Retry media skipped earlier; whatever still does not fit is reported
     * to the cloud with its size and the free space left.
     */
    private fun retrySkipped(identity: SyncIdentity, payload: SignedPayload) {
        if (skipped.isEmpty()) return
        // This pass runs downloadMissingMedia again, which rebuilds the skipped list. A rejection
        // here is dropped without a result.
        if (downloadMissingMedia(identity, payload) != null) return // downloaded bytes failed verification
        if (skipped.isEmpty()) return // retry placed everything
        // Rounds up to whole MB: 1 byte gives 1 MB, 1_000_001 bytes give 2 MB.
        val mb = { b: Long -> (b + 999_999) / 1_000_000 }
        val names = skipped.take(3).joinToString(", ") { it.name } +
            if (skipped.size > 3) ", ..." else ""
        report(
            identity, "media_skipped",
            "${skipped.size} file(s), ${mb(skipped.sumOf { it.size })} MB; " +
                "about ${media.freeBytes() / 50_000_000 * 50} MB free: $names",
            payload.version,
        )
    }

    /**
     * Re-verify the stored envelope and download any of its media missing
     * from the cache. Unchanged when nothing is stored, the envelope no
     * longer verifies or no file is missing.
     */
    private fun repairStoredMedia(identity: SyncIdentity, stored: StoredConfig?): SyncResult {
        if (stored == null) return SyncResult.Unchanged
        val verifier = ConfigVerifier(signingKeyBase64 = identity.signingKey)
        val payload = when (
            val result = verifier.verify(
                stored.envelopeText,
                VerifyExpectation(
                    deviceId = identity.deviceId,
                    tenantId = identity.tenantId,
                    nowMs = clock(),
                    checkExpiry = false,
                ),
            )
        ) {
            is Verification.Ok -> result.payload
            is Verification.Rejected -> return SyncResult.Unchanged
        }
        if (payload.media.all { media.has(it) }) return SyncResult.Unchanged
        // Pruning before the download frees room taken by files the stored config no longer lists.
        media.prune(payload.media.map { it.cacheName }.toSet())
        val missingBefore = payload.media.count { !media.has(it) }
        downloadMissingMedia(identity, payload)?.let { return it }
        retrySkipped(identity, payload)
        val missingAfter = payload.media.count { !media.has(it) }
        // Updated only when this pass added at least one file. A pass that placed nothing stays
        // Unchanged.
        return if (missingAfter < missingBefore) {
            SyncResult.Updated(payload.version)
        } else {
            SyncResult.Unchanged
        }
    }

    /**
     * Rollback floor = the version of the stored config, but only when that
     * config is bound to the current (device, tenant). Otherwise 0.
     */
    internal fun rollbackFloor(stored: StoredConfig?, identity: SyncIdentity): Long {
        if (stored == null) return 0
        // Lenient read: an envelope whose payload cannot be read keeps its
        // stored version as the floor.
        val endorsed = runCatching {
            Json.parseToJsonElement(stored.envelopeText).jsonObject["payload"]?.jsonObject
        }.getOrNull() ?: return stored.version
        val deviceId = endorsed["deviceId"]?.jsonPrimitive?.contentOrNull
        val tenantId = endorsed["tenantId"]?.jsonPrimitive?.contentOrNull
        // An envelope without the binding fields is treated like a mismatch: floor 0.
        val boundToThisPairing = deviceId == identity.deviceId &&
            (identity.tenantId == null || tenantId == identity.tenantId)
        return if (boundToThisPairing) stored.version else 0L
    }

    private fun storedVerifies(stored: StoredConfig, identity: SyncIdentity): Boolean {
        val verifier = ConfigVerifier(signingKeyBase64 = identity.signingKey)
        return verifier.verify(
            stored.envelopeText,
            VerifyExpectation(
                deviceId = identity.deviceId,
                tenantId = identity.tenantId,
                nowMs = clock(),
                checkExpiry = false,
            ),
        ) is Verification.Ok
    }

    private fun fetch(identity: SyncIdentity): SyncResult {
        val stored = store.storedConfig()
        // Never present an ETag taken from a stored envelope that does not
        // verify for the current pairing.
        val usableEtag = stored?.takeIf { storedVerifies(it, identity) }?.etag
        when (val fetch = transport.fetchConfig(identity.baseUrl, identity.deviceId, identity.token, usableEtag)) {
            ConfigFetch.NotModified -> return repairStoredMedia(identity, stored)
            ConfigFetch.Unauthorized -> {
                // The cloud has revoked this pairing: drop it so the loop
                // falls back to a fresh pairing request.
                store.clearIdentity()
                return SyncResult.Unpaired
            }
            is ConfigFetch.TrialEnded -> return SyncResult.TrialEnded(fetch.officialApp)
            is ConfigFetch.Body -> {
                val expectation = VerifyExpectation(
                    deviceId = identity.deviceId,
                    tenantId = identity.tenantId,
                    minVersion = rollbackFloor(stored, identity),
                    nowMs = clock(),
                )
                val verifier = ConfigVerifier(signingKeyBase64 = identity.signingKey)
                return when (val result = verifier.verify(fetch.text, expectation)) {
                    is Verification.Rejected -> {
                        report(identity, "config_rejected", result.reason, null)
                        SyncResult.Rejected(result.reason)
                    }

                    is Verification.Ok -> {
                        downloadMissingMedia(identity, result.payload)?.let { return it }
                        // The config is saved only after every fitting media file has downloaded
                        // and verified, so a rejected hash leaves the previous config and its
                        // files in place.
                        store.saveConfig(StoredConfig(fetch.text, result.payload.version, fetch.etag))
                        // Pruning comes after the save, so files of the old config are never
                        // removed while it is still the stored one.
                        media.prune(result.payload.media.map { it.cacheName }.toSet())
                        report(identity, "config_applied", "", result.payload.version)
                        retrySkipped(identity, result.payload)
                        SyncResult.Updated(result.payload.version)
                    }
                }
            }
        }
    }
}
