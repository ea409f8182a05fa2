package com.galbenex.stubs

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for the CMS's device-report endpoints, added to [CmsStandIn] through its routes:
 * heartbeats, the remote-command queue with its acknowledgements, proof-of-play batches and geo
 * reports, and the app update files, which devices download over https (start the CMS with TLS).
 *
 * In the CMS's data folder:
 * - `heartbeat-reply.json`: its `radio` and `urgent` parts answer every heartbeat (absent: both off).
 * - `commands.txt`: the queue, one command a line: `<id> <COMMAND> [payload JSON]`. Each device gets
 *   a command until it acknowledges it. An INSTALL_APK payload `{"update":"<file>"}` names a file in
 *   `updates/` and goes out as that file's https url on the host the device asked, and its SHA-256.
 * - `updates/`: the update files.
 * - written by the server: `heartbeats.log`, `acks.log`, `pop.log` (the accepted PoP events) and
 *   `geo.log`, one JSON object a line with `deviceId` and `at`.
 */
class CmsDeviceReports(private val cms: CmsStandIn, private val clock: () -> Long = System::currentTimeMillis) {
    init {
        cms.route("POST", "$DEVICE/heartbeat", signed = true) { req ->
            log(HEARTBEATS, req, Json.parseToJsonElement(req.text).jsonObject)
            val reply = file(HEARTBEAT_REPLY).takeIf { it.exists() }
                ?.let { Json.parseToJsonElement(it.readText()).jsonObject }.orEmpty()
            CmsStandIn.json(200, JsonObject(reply.filterKeys { it == "radio" || it == "urgent" }))
        }
        cms.route("GET", "$DEVICE/commands", signed = true) { req ->
            val acked = read(ACKS).filter { it.string("deviceId") == req.device!!.id }.map { it.string("id") }.toSet()
            CmsStandIn.json(200, buildJsonObject {
                put("commands", JsonArray(commands(req.headers.getFirst("Host")).filter { it.string("id") !in acked }))
            })
        }
        cms.route("POST", "$DEVICE/commands/([0-9]+)/ack", signed = true) { req ->
            val result = Json.parseToJsonElement(req.text).jsonObject.getValue("result").jsonPrimitive.content
            log(ACKS, req, buildJsonObject { put("id", req.groups[1].toLong()); put("result", result) })
            CmsStandIn.json(200, JsonObject(emptyMap()))
        }
        cms.route("POST", "$DEVICE/geo", signed = true) { req ->
            val geo = Json.parseToJsonElement(req.text).jsonObject
            require(geo["lat"]?.jsonPrimitive?.doubleOrNull != null && geo["lng"]?.jsonPrimitive?.doubleOrNull != null) { "lat and lng" }
            log(GEO, req, geo)
            CmsStandIn.json(200, JsonObject(emptyMap()))
        }
        cms.route("POST", "$DEVICE/pop/batch", signed = true) { req -> popBatch(req) }
        cms.route("GET", "/updates/([^/]+)") { req ->
            File(file(UPDATES), req.groups[0]).takeIf { it.isFile }?.let { CmsStandIn.Reply(200, it.readBytes()) }
                ?: CmsStandIn.Reply(404)
        }
    }

    fun heartbeats(): List<JsonObject> = read(HEARTBEATS)
    fun acks(): List<JsonObject> = read(ACKS)
    fun popEvents(): List<JsonObject> = read(POP)
    fun geoReports(): List<JsonObject> = read(GEO)

    /** The queue in `commands.txt`, with update files turned into their url on [host] and SHA-256. */
    private fun commands(host: String?): List<JsonObject> = file(COMMANDS).takeIf { it.exists() }?.readLines().orEmpty()
        .filter { it.isNotBlank() }.map { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            var payload = parts.getOrNull(2)?.let { Json.parseToJsonElement(it).jsonObject }
            payload?.string("update")?.let { name ->
                val f = File(file(UPDATES), name)
                val sha = CmsStandIn.hex(MessageDigest.getInstance("SHA-256").digest(f.readBytes()))
                payload = JsonObject(payload!! - "update" + mapOf(
                    "url" to JsonPrimitive("https://$host/updates/$name"),
                    "sha256" to JsonPrimitive(sha),
                ))
            }
            buildJsonObject {
                put("id", parts[0].toLong())
                put("command", parts[1])
                payload?.let { put("payload", it) }
            }
        }

    /** Keeps each well-formed event and acknowledges it; rejects the malformed ones. */
    private fun popBatch(req: CmsStandIn.Request): CmsStandIn.Reply {
        val events = Json.parseToJsonElement(req.text).jsonObject["events"] as? JsonArray
            ?: throw IllegalArgumentException("no events")
        val acked = mutableListOf<String>()
        val rejected = mutableListOf<String>()
        for (e in events) {
            val o = e as? JsonObject ?: continue
            val id = o.string("event_id") ?: continue
            val wellFormed = o.string("screen_type") in SCREENS && o.string("status") in STATUSES &&
                runCatching { Instant.parse(o.string("start_time")); o.string("end_time")?.let(Instant::parse) }.isSuccess &&
                o["impressions_multiplier"]?.jsonPrimitive?.doubleOrNull != null
            if (wellFormed) {
                log(POP, req, o)
                acked += id
            } else {
                rejected += id
            }
        }
        return CmsStandIn.json(200, buildJsonObject {
            put("acked", JsonArray(acked.map(::JsonPrimitive)))
            put("rejected", JsonArray(rejected.map(::JsonPrimitive)))
        })
    }

    private fun log(name: String, req: CmsStandIn.Request, o: JsonObject) {
        val line = JsonObject(o + mapOf("deviceId" to JsonPrimitive(req.device!!.id), "at" to JsonPrimitive(clock())))
        synchronized(this) { file(name).appendText("$line\n") }
    }

    private fun read(name: String): List<JsonObject> = synchronized(this) {
        file(name).takeIf { it.exists() }?.readLines().orEmpty()
    }.filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun file(name: String) = File(cms.dataDir, name)

    companion object {
        const val HEARTBEAT_REPLY = "heartbeat-reply.json"
        const val COMMANDS = "commands.txt"
        const val UPDATES = "updates"
        const val HEARTBEATS = "heartbeats.log"
        const val ACKS = "acks.log"
        const val POP = "pop.log"
        const val GEO = "geo.log"

        private const val DEVICE = "/api/v1/devices/([^/]+)"
        private val SCREENS = setOf("spa", "showcase", "ad", "info", "widget")
        private val STATUSES = setOf("COMPLETED", "INTERRUPTED", "FAILED")
    }
}
