package com.galbenex.sync

import java.io.IOException
import java.io.OutputStream

/**
 * Port to the signage server.
 */
interface SyncTransport {
    /** Starts pairing and returns the pending pairing. */
    fun startPairing(baseUrl: String, devicePublicKey: String): PendingPairing

    /** Polls the state of a pairing. */
    fun pollPairing(baseUrl: String, pairingId: String): PairingPoll

    /** Fetches the server's config signing key. */
    fun fetchSigningKey(baseUrl: String): String

    /** Fetches the device config, conditional on [etag]. */
    @Throws(IOException::class)
    fun fetchConfig(baseUrl: String, deviceId: String, token: String, etag: String?): ConfigFetch

    /** Posts a heartbeat and returns the server's reply value, if any. */
    fun postHeartbeat(
        baseUrl: String,
        deviceId: String,
        token: String,
        bodyJson: String
    ): String?

    /** Fetches pending remote commands. */
    fun fetchCommands(baseUrl: String, deviceId: String, token: String): List<RemoteCommand>

    /** Acknowledges a remote command with an optional result. */
    fun ackCommand(
        baseUrl: String,
        deviceId: String,
        token: String,
        commandId: Long,
        resultJson: String
    )

    /** Posts a geo hint. */
    fun postGeoHint(baseUrl: String, deviceId: String, token: String, bodyJson: String)

    /** Reports a device event. */
    fun reportEvent(baseUrl: String, deviceId: String, token: String, type: String, detail: String, version: Long?)

    /** Uploads a batch of proof-of-play events. */
    fun uploadPopBatch(baseUrl: String, deviceId: String, token: String, eventsJson: String): PopBatchResult

    /** Downloads a media asset by its content hash into [out]. */
    fun downloadMedia(baseUrl: String, deviceId: String, token: String, sha256: String, out: OutputStream)
}
