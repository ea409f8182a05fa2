package com.galbenex.data

import java.util.Base64

/**
 * Credential material for one zone data source: a bearer [token], or a
 * [username]/[password] basic pair.
 */
data class SourceSecret(
    val username: String? = null,
    val password: String? = null,
    val token: String? = null,
) {
    /** Auth headers for HTTP-style adapters; a token takes precedence over a basic pair. */
    fun httpHeaders(): Map<String, String> =
        when {
            // An empty token counts as absent and falls through to the basic pair.
            !token.isNullOrEmpty() -> mapOf("Authorization" to "Bearer $token")
            !username.isNullOrEmpty() -> {
                // A null password encodes as empty, e.g. "user:" before Base64.
                val b64 = Base64.getEncoder()
                    .encodeToString("$username:${password.orEmpty()}".toByteArray(Charsets.UTF_8))
                mapOf("Authorization" to "Basic $b64")
            }
            else -> emptyMap()
        }
}
