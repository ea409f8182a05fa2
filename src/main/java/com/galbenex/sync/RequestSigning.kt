package com.galbenex.sync

import java.security.MessageDigest

/**
 * Request signing input:
 *   signingInput = method + "\n" + pathAndQuery + "\n" + timestamp + "\n" + sha256Hex(body)
 */
object RequestSigning {
    /**
     * Parts are joined with no trailing newline, e.g. "GET\n/a?b=1\n123\n" + hash.
     */
    fun input(method: String, pathAndQuery: String, timestamp: String, body: String): String =
        listOf(method, pathAndQuery, timestamp, sha256Hex(body)).joinToString("\n")

    /**
     * Hashes the UTF-8 bytes and gives 64 lowercase hex characters, including for an empty body.
     */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
