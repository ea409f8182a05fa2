package com.galbenex.stubs

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the CMS widgets endpoint, added to a [CmsStandIn] by [serveWidgets]: the signed
 * `GET /api/v1/devices/{id}/widgets` answers from the data folder's `widgets/` folder, one
 * `<WIDGET_ID>.json` a widget holding its entry (`data`, and optionally `stale`, `langs`,
 * `source`, `fetchedAt`; without `fetchedAt` the file's modification time stands in), with the
 * ids listed in `settings.properties` `widgetsOff` (comma-separated) as `off`.
 */
fun CmsStandIn.serveWidgets() = route("GET", "/api/v1/devices/([^/]+)/widgets", signed = true) {
    val files = File(dataDir, "widgets").listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
    CmsStandIn.json(200, buildJsonObject {
        put("serverTime", System.currentTimeMillis())
        put("widgets", JsonObject(files.associate { f ->
            val entry = Json.parseToJsonElement(f.readText()).jsonObject
            val at = entry["fetchedAt"] ?: JsonPrimitive(Instant.ofEpochMilli(f.lastModified()).toString())
            f.nameWithoutExtension to JsonObject(entry + ("fetchedAt" to at))
        }))
        put("off", JsonArray(settings().getProperty("widgetsOff").orEmpty().split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }.map(::JsonPrimitive)))
    })
}
