package com.galbenex.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Per-widget cache entry.
 *
 * Every field is optional; [data] may be null and [stale] defaults to false.
 */
@Serializable
data class WidgetEntry(
    val data: JsonObject? = null,
    val fetchedAt: String? = null,
    val stale: Boolean = false,
    val langs: List<String>? = null,
    val source: String? = null,
)
