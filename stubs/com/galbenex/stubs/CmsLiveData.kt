package com.galbenex.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Stand-in for the CMS's live-data endpoints, added to a [CmsStandIn] with its routes. Both are
 * signed device routes and read the CMS data folder:
 *
 * - `GET /api/v1/devices/{id}/sensors`: the sensors feed from `sensors.json` (the feed's shape:
 *   `sensors`, `weather`, `air`, `seaConditions`, `mountainConditions`). `serverTime` is this
 *   server's clock; a sensor entry without `measuredAt` was measured when the file was last
 *   written, and `receivedAt` defaults to that as well.
 * - `GET /api/v1/devices/{id}/secrets`: the source credentials from `secrets.json`,
 *   `{"secrets": {"<credentialRef>": {"username": …, "password": …, "token": …}}}`.
 *
 * A missing file answers 404.
 */
object CmsLiveData {
    const val SENSORS = "sensors.json"
    const val SECRETS = "secrets.json"

    fun addTo(cms: CmsStandIn, clock: () -> Long = System::currentTimeMillis) {
        cms.route("GET", "/api/v1/devices/([^/]+)/sensors", signed = true) {
            val file = File(cms.dataDir, SENSORS)
            if (!file.exists()) return@route CmsStandIn.Reply(404)
            val feed = Json.parseToJsonElement(file.readText()).jsonObject
            val written = JsonPrimitive(file.lastModified())
            val sensors = (feed["sensors"] as? JsonArray).orEmpty().map { s ->
                val o = s as? JsonObject ?: return@map s
                val measured = o["measuredAt"] ?: written
                JsonObject(o + mapOf("measuredAt" to measured, "receivedAt" to (o["receivedAt"] ?: measured)))
            }
            CmsStandIn.json(200, JsonObject(feed + mapOf("serverTime" to JsonPrimitive(clock()), "sensors" to JsonArray(sensors))))
        }
        cms.route("GET", "/api/v1/devices/([^/]+)/secrets", signed = true) {
            val file = File(cms.dataDir, SECRETS)
            if (!file.exists()) CmsStandIn.Reply(404) else CmsStandIn.json(200, Json.parseToJsonElement(file.readText()))
        }
    }
}
