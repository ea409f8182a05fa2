/*
 * Serializable HTTP source settings; when absent, pollSeconds decodes as 60 and credentialRef as
 * null.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class HttpSourceConfig(
    val url: String,
    val pollSeconds: Int = 60,
    val credentialRef: String? = null
)
