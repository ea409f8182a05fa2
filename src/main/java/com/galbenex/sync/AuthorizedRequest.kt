/*
 * Bundles a URL with the header map to send alongside it.
 */
package com.galbenex.sync

data class AuthorizedRequest(
    val url: String,
    val headers: Map<String, String>,
)
