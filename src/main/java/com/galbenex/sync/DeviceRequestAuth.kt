package com.galbenex.sync

import java.net.URL

/**
 * Authorises one sensors/secrets/widgets request to the paired CMS. The device segment of the
 * request is replaced with this device's id. The request is then sent with the device's token,
 * a timestamp, and a signature over the path and query of that rewritten URL.
 *
 * The signer is passed in as a lambda, so the caller decides where the signing key lives.
 */
class DeviceRequestAuth(
    private val identity: () -> SyncIdentity?,
    private val signer: (ByteArray) -> String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The request URL, with its device segment swapped for this device's id, plus its auth headers.
     * Returns null when there is no pairing, or when [url] is not a device sensors/secrets/widgets
     * URL on the paired CMS.
     */
    fun authorize(url: String, serverOffsetMs: Long): AuthorizedRequest? {
        val id = identity() ?: return null
        val base = id.baseUrl.trimEnd('/')
        if (!url.startsWith("$base/api/v1/devices/")) return null
        val match = SENSORS_PATH.matchEntire(
            url.removePrefix("$base/api/v1/devices/"),
        ) ?: return null
        val deviceId = id.deviceId

        val connect = "$base/api/v1/devices/$deviceId/${match.groupValues[1]}${match.groupValues[2]}"
        val timestamp = (clock() + serverOffsetMs).toString()
        // The signed input covers the path and the query string of the URL that is actually requested.
        val input = RequestSigning.input("GET", URL(connect).file, timestamp, "")
        return AuthorizedRequest(
            connect,
            mapOf(
                "Authorization" to "Bearer ${id.token}",
                "X-Device-Timestamp" to timestamp,
                "X-Device-Signature" to signer(input.toByteArray(Charsets.UTF_8)),
            ),
        )
    }

    /**
     * A diagnostic label for [url]. It runs the same checks as [authorize].
     */
    fun describe(url: String): String {
        val id = identity() ?: return "NONE - device is not paired"
        val base = id.baseUrl.trimEnd('/')
        if (!url.startsWith("$base/api/v1/devices/")) {
            return "NONE - URL is not on the paired CMS $base (a different address sends no login; " +
                "set the CMS address on the Devices page to $base and publish)"
        }
        val tail = url.removePrefix("$base/api/v1/devices/")
        if (SENSORS_PATH.matchEntire(tail) == null) return "NONE - not a device sensors/secrets/widgets URL"
        return "signed as device ${id.deviceId} for $base"
    }

    private companion object {
        /** `{device}/sensors | /secrets | /widgets`, with an optional query string. */
        val SENSORS_PATH = Regex("[A-Za-z0-9_-]{1,64}/(sensors|secrets|widgets)(\\?.*)?")
    }
}
