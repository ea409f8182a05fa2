/*
 * Models a config fetch's four outcomes: a body with optional ETag, not modified, unauthorized, or
 * trial ended.
 */
package com.galbenex.sync

/** Result of a config fetch. */
sealed interface ConfigFetch {
    data class Body(val text: String, val etag: String?) : ConfigFetch
    data object NotModified : ConfigFetch
    data object Unauthorized : ConfigFetch
    data class TrialEnded(val officialApp: String?) : ConfigFetch
}
