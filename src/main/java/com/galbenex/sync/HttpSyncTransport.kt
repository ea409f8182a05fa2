/*
 * Implements the sync server's HTTP protocol: device pairing, signing-key lookup, config fetch
 * with ETag caching, event, geo and heartbeat posts, command fetch and ack, batch upload and media
 * download. Every endpoint except downloadMedia goes through request, which calls execute once and
 * at most once more; execute opens a fresh HttpURLConnection, optionally signs it, writes the
 * body, and reads the reply from the input or error stream. Each execute also updates
 * serverOffsetMs from the response Date header, and sign reads that shared offset, so signed
 * timestamps follow the server clock seen on earlier replies. Non-200 replies mostly become
 * IOException via check200, and reply bodies go through parse, which turns bad JSON into
 * IOException.
 */
package com.galbenex.sync

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * HttpURLConnection-based sync transport.
 *
 * Device-authenticated endpoints send signature headers: [signer] over the
 * [RequestSigning.input] of method, path, timestamp and body, with engine-derived timestamps
 * ([clock] + learned server offset). On a 401 after a learned offset correction the request is
 * retried once. Pairing endpoints are unsigned.
 */
class HttpSyncTransport(
    private val signer: (ByteArray) -> String,
    private val clock: () -> Long = System::currentTimeMillis,
    private val timeoutMs: Int = 10_000,
    /** Sent as `appFlavor` on pairing start. */
    private val appFlavor: String = "demo",
    /** Sent as `appVersionCode` on pairing start. */
    private val appVersionCode: Int = 25,
) : SyncTransport {

    /** offset = serverTimeMs − deviceNowMs, learned from response Date headers. */
    @Volatile
    private var serverOffsetMs: Long = 0

    /**
     * Unsigned POST; a non-200 throws IOException, a missing pairingId, code or expiresAt throws
     * from getValue, and expiresAt must parse as a Long.
     */
    override fun startPairing(baseUrl: String, devicePublicKey: String): PendingPairing {
        val body = """{"publicKey":"$devicePublicKey","appFlavor":"$appFlavor","appVersionCode":$appVersionCode}"""
        val resp = request("POST", "$baseUrl/api/v1/pairing/start", body = body)
        check200(resp)
        val o = parse(resp.text)
        return PendingPairing(
            pairingId = o.getValue("pairingId").jsonPrimitive.content,
            code = o.getValue("code").jsonPrimitive.content,
            expiresAt = o.getValue("expiresAt").jsonPrimitive.long,
        )
    }

    override fun pollPairing(baseUrl: String, pairingId: String): PairingPoll {
        val resp = request("GET", "$baseUrl/api/v1/pairing/$pairingId")
        // 404 and 410 are checked before check200, so they report an expired pairing instead of
        // throwing.
        if (resp.code == 404 || resp.code == 410) return PairingPoll.Expired
        check200(resp)
        val o = parse(resp.text)
        // Any status other than approved or expired, including unknown values, maps to Pending.
        return when (o.getValue("status").jsonPrimitive.content) {
            "approved" -> {
                // The signing key is optional in the approval response.
                val signingKeyPublic = (o["signingKey"] as? JsonObject)?.get("publicKey")?.jsonPrimitive?.content
                // deviceId, token and tenantId are required; a missing one throws from getValue,
                // while a signingKey that is absent or not an object gives null.
                PairingPoll.Approved(
                    deviceId = o.getValue("deviceId").jsonPrimitive.content,
                    token = o.getValue("token").jsonPrimitive.content,
                    tenantId = o.getValue("tenantId").jsonPrimitive.content,
                    signingKey = signingKeyPublic,
                )
            }
            "expired" -> PairingPoll.Expired
            else -> PairingPoll.Pending
        }
    }

    /**
     * Unsigned GET that returns the publicKey field of the reply.
     */
    override fun fetchSigningKey(baseUrl: String): String {
        val resp = request("GET", "$baseUrl/api/v1/signing-key")
        check200(resp)
        return parse(resp.text).getValue("publicKey").jsonPrimitive.content
    }

    @Throws(IOException::class)
    override fun fetchConfig(baseUrl: String, deviceId: String, token: String, etag: String?): ConfigFetch {
        // The bearer token is always sent; If-None-Match is added only when the caller holds an
        // ETag, which lets the server answer 304.
        val headers = buildMap {
            put("Authorization", "Bearer $token")
            if (etag != null) put("If-None-Match", etag)
        }
        val resp = request(
            "GET",
            "$baseUrl/api/v1/devices/$deviceId/config",
            headers = headers,
            signed = true,
        )
        return when (resp.code) {
            // The reply's ETag is handed back so the caller can send it on the next fetch.
            200 -> ConfigFetch.Body(resp.text, resp.etag)
            304 -> ConfigFetch.NotModified
            // 403 {"error":"trial ended", "officialApp": "<https url>"} is surfaced distinctly.
            // A 403 without that body stays a plain auth failure.
            403 -> trialEnded(resp.text) ?: ConfigFetch.Unauthorized
            // A 401 reaches here only after request's single retry, if one was made.
            401 -> ConfigFetch.Unauthorized
            else -> throw IOException("HTTP ${resp.code}")
        }
    }

    /** Parses the trial-ended 403 body; null when it isn't that shape. */
    private fun trialEnded(text: String?): ConfigFetch.TrialEnded? {
        // Null or unparseable text, or JSON that is not an object, makes parse throw, and
        // runCatching turns that into null.
        val o = runCatching { parse(text ?: "") }.getOrNull() ?: return null
        // Only an exact error value of "trial ended" matches; any other 403 body returns null and
        // fetchConfig falls back to Unauthorized.
        if ((o["error"] as? JsonPrimitive)?.contentOrNull != "trial ended") return null
        // Only an https handoff link is surfaced.
        return ConfigFetch.TrialEnded(officialApp = (o["officialApp"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.startsWith("https://") })
    }

    override fun reportEvent(
        baseUrl: String, deviceId: String, token: String,
        type: String, detail: String, version: Long?,
    ) {
        // buildJsonObject escapes the strings, and version is left out when null, e.g. type
        // "boot", detail "ok", version null gives {"type":"boot","detail":"ok"}.
        val body = buildJsonObject {
            put("type", type)
            put("detail", detail)
            if (version != null) put("version", version)
        }.toString()
        val resp = request(
            "POST", "$baseUrl/api/v1/devices/$deviceId/events",
            headers = mapOf("Authorization" to "Bearer $token"), body = body, signed = true,
        )
        // Only 200 counts as success; another 2xx such as 204 still throws IOException.
        check200(resp)
    }

    /**
     * bodyJson is sent and signed exactly as given, with no parsing or validation here.
     */
    override fun postGeoHint(baseUrl: String, deviceId: String, token: String, bodyJson: String) {
        val resp = request(
            "POST", "$baseUrl/api/v1/devices/$deviceId/geo",
            headers = mapOf("Authorization" to "Bearer $token"), body = bodyJson, signed = true,
        )
        check200(resp)
    }

    override fun postHeartbeat(baseUrl: String, deviceId: String, token: String, bodyJson: String): String {
        val resp = request(
            "POST", "$baseUrl/api/v1/devices/$deviceId/heartbeat",
            headers = mapOf("Authorization" to "Bearer $token"), body = bodyJson, signed = true,
        )
        check200(resp)
        // The raw reply text is returned unparsed for the caller to interpret.
        return resp.text
    }

    override fun fetchCommands(baseUrl: String, deviceId: String, token: String): List<RemoteCommand> {
        val resp = request(
            "GET", "$baseUrl/api/v1/devices/$deviceId/commands",
            headers = mapOf("Authorization" to "Bearer $token"), signed = true,
        )
        check200(resp)
        // The whole reply object is handed to RemoteCommand.parse.
        return RemoteCommand.parse(parse(resp.text))
    }

    override fun ackCommand(
        baseUrl: String, deviceId: String, token: String, commandId: Long, resultJson: String,
    ) {
        val resp = request(
            "POST", "$baseUrl/api/v1/devices/$deviceId/commands/$commandId/ack",
            headers = mapOf("Authorization" to "Bearer $token"), body = resultJson, signed = true,
        )
        check200(resp)
    }

    override fun uploadPopBatch(baseUrl: String, deviceId: String, token: String, eventsJson: String): PopBatchResult {
        val resp = request(
            "POST", "$baseUrl/api/v1/devices/$deviceId/pop/batch",
            headers = mapOf("Authorization" to "Bearer $token"), body = eventsJson, signed = true,
        )
        check200(resp)
        val o = parse(resp.text)
        // A missing or non-array key gives an empty list and null elements are dropped, e.g.
        // {"acked":["a",null]} gives acked ["a"] and rejected [].
        fun ids(key: String) = (o[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return PopBatchResult(acked = ids("acked"), rejected = ids("rejected"))
    }

    /**
     * Uses its own connection instead of request: a longer read timeout, streaming into out, and
     * no offset learning or 401 retry. The caller owns out; only the input stream is closed here.
     */
    override fun downloadMedia(baseUrl: String, deviceId: String, token: String, sha256: String, out: OutputStream) {
        val urlStr = "$baseUrl/api/v1/devices/$deviceId/media/$sha256"
        val c = URL(urlStr).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "GET"
            c.connectTimeout = timeoutMs
            c.readTimeout = MEDIA_READ_TIMEOUT_MS
            c.setRequestProperty("Authorization", "Bearer $token")
            // Signed with a null body, so the signing input carries an empty body just like the
            // GETs in execute.
            sign(c, "GET", urlStr, body = null)
            // A non-200 throws before anything is written to out.
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            c.inputStream.use { it.copyTo(out) }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Adds `X-Device-Timestamp` (engine-derived `clock() + offset`) and `X-Device-Signature`
     * over the signing input. The path is [URL.getFile] of [url]: path plus query,
     * without scheme and host.
     */
    @Throws(MalformedURLException::class, NoSuchAlgorithmException::class)
    private fun sign(c: HttpURLConnection, method: String, url: String, body: String?) {
        // Example: clock() 1_000_000 with offset 2_500 gives the header "1002500".
        val ts = (clock() + serverOffsetMs).toString()
        val path = URL(url).file
        val input = RequestSigning.input(method, path, ts, body ?: "")
        c.setRequestProperty("X-Device-Timestamp", ts)
        // The signer gets the UTF-8 bytes of the input, and its returned string becomes the header
        // value.
        c.setRequestProperty("X-Device-Signature", signer(input.toByteArray(Charsets.UTF_8)))
    }

    private fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        signed: Boolean = false,
    ): Response {
        val first = execute(method, url, headers, body, signed)
        // Clock-skew self-heal: a 401 after a fresh offset correction is retried
        // once. A second 401 is an auth failure and surfaces as-is.
        return if (signed && first.code == 401 && first.offsetLearned) {
            execute(method, url, headers, body, signed = true)
        } else {
            first
        }
    }

    private fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        signed: Boolean,
    ): Response {
        // A new connection per attempt, so a retry re-sends the headers and body from scratch.
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.requestMethod = method
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            // Caller headers are set first, so the signature and Content-Type headers set
            // afterwards replace any caller header with the same name.
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            // Headers must be set before the output stream opens the connection, so signing comes
            // before the body write.
            if (signed) sign(c, method, url, body)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // Written as UTF-8, the same encoding sign used for the signed body.
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // errorStream can be null, in which case orEmpty leaves text as "".
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Learn the server clock offset from the Date header (every response, success
            // or not — a 401 during skew still carries a usable Date).
            val serverDate = c.getHeaderFieldDate("Date", 0L)
            var learned = false
            if (serverDate > 0L) {
                // Example: serverDate 1_010_000 and clock() 1_000_000 give newOffset 10_000; from
                // a previous 0 the change of 10_000 exceeds 5_000, so learned is true, but from
                // 8_000 it is only 2_000 and learned is false.
                val newOffset = serverDate - clock()
                learned = kotlin.math.abs(newOffset - serverOffsetMs) > OFFSET_TOLERANCE_MS
                // The offset is replaced even within tolerance; the tolerance only decides whether
                // request retries.
                serverOffsetMs = newOffset
            }
            // etag is null when the reply carries no ETag header.
            Response(code, text, c.getHeaderField("ETag"), offsetLearned = learned)
        } finally {
            c.disconnect()
        }
    }

    private fun check200(resp: Response) {
        if (resp.code != 200) throw IOException("HTTP ${resp.code}")
    }

    /**
     * Bad JSON, or valid JSON that is not an object, both surface as IOException, so callers
     * handle one exception type.
     */
    private fun parse(text: String) = try {
        Json.parseToJsonElement(text).jsonObject
    } catch (e: Exception) {
        throw IOException("invalid response")
    }

    /**
     * offsetLearned tells request whether this reply moved the clock offset by more than
     * OFFSET_TOLERANCE_MS.
     */
    private class Response(val code: Int, val text: String, val etag: String?, val offsetLearned: Boolean)

    private companion object {
        // Server-clock samples within this window of the current estimate are treated
        // as jitter and don't trigger a re-sync retry.
        const val OFFSET_TOLERANCE_MS = 5_000L

        // Read timeout for media downloads.
        const val MEDIA_READ_TIMEOUT_MS = 60_000
    }
}
