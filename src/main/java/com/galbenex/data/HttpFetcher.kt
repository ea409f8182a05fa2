package com.galbenex.data

import com.galbenex.sync.DeviceRequestAuth
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

object HttpFetcher {

    /**
     * Server-clock offset (server_ms − device_ms) learned from responses to
     * authorized requests. Shared across callers.
     */
    @Volatile private var serverOffsetMs: Long = 0L

    /**
     * GET [url], returning the response body as UTF-8 text.
     *
     * When [auth] is supplied it is applied via [DeviceRequestAuth.authorize],
     * which may replace the URL and add headers.
     *
     * On a 401 the request is retried ONCE if the server's clock (from the
     * response's `Date` header) differs from the last learned offset.
     */
    fun get(
        url: String,
        timeoutMs: Int,
        auth: DeviceRequestAuth? = null,
        headers: Map<String, String> = emptyMap(),
    ): String {
        var attempt = execute(url, timeoutMs, auth, headers)
        // Retry only if this response moved the learned offset by more than OFFSET_TOLERANCE_MS;
        // otherwise the 401 stands.
        if (attempt.code == 401 && auth != null && attempt.offsetLearned) {
            attempt = execute(url, timeoutMs, auth, headers)
        }
        // Only the first 200 characters of the error body are kept.
        if (attempt.code !in 200..299) throw HttpStatusException(attempt.code, attempt.body.take(200))
        return attempt.body
    }

    private fun execute(
        url: String,
        timeoutMs: Int,
        auth: DeviceRequestAuth?,
        headers: Map<String, String>,
    ): Result {
        // Uses the offset learned so far, which is 0 before any Date header has been seen.
        val authorized = auth?.authorize(url, serverOffsetMs)
        val conn = URL(authorized?.url ?: url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            authorized?.headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; the body is then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.let { s -> s.bufferedReader().use { it.readText() } }.orEmpty()

            var learned = false
            if (authorized != null) {
                // Every authorized response with a Date header updates the offset, including
                // failed ones: server 1,030,000 against device 1,000,000 gives 30,000.
                val serverMs = conn.getHeaderFieldDate("Date", 0L)
                if (serverMs > 0) {
                    val serverOffset = serverMs - System.currentTimeMillis()
                    learned = abs(serverOffset - serverOffsetMs) > OFFSET_TOLERANCE_MS
                    serverOffsetMs = serverOffset
                }
            }
            return Result(code, body, learned)
        } finally {
            // Runs even when responseCode or reading the body throws.
            conn.disconnect()
        }
    }

    private class Result(val code: Int, val body: String, val offsetLearned: Boolean)

    /** Below this delta a 401 is treated as a real credential problem, not clock drift. */
    private const val OFFSET_TOLERANCE_MS = 5_000L
}
