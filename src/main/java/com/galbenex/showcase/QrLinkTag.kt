package com.galbenex.showcase

import java.security.MessageDigest

// The device marker for promo QR codes.
// Format: <url>?d=<8 hex chars of SHA-256(deviceId)>.
internal object QrLinkTag {
    // The promo-link shape: https://<host>/q/<linkId>-<code>, anchored so URLs
    // with query params, fragments or other paths never match.
    private val COUNTED = Regex("^https://[^/?#]+/q/[0-9a-z]{1,8}-[a-z2-9]{6}$")

    /**
     * Same deviceId always yields the same tag, a one-way digest of the id rather than the id
     * itself.
     */
    fun tag(deviceId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray(Charsets.UTF_8))
        // "%02x" pads each byte to two chars (0x0a -> "0a"), so take(8) is exactly the first 4
        // digest bytes.
        return digest.joinToString("") { "%02x".format(it) }.take(8)
    }

    // Appends ?d=<tag> to a promo-link URL; leaves everything else untouched
    // (null/blank deviceId, or URLs not matching the promo-link shape).
    fun withDisplay(url: String, deviceId: String?): String =
        if (deviceId.isNullOrBlank() || !COUNTED.matches(url)) url
        else "$url?d=${tag(deviceId)}"
}
