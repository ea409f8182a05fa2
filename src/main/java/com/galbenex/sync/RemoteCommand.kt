package com.galbenex.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * One queued remote command from a poll response. [id] identifies the command; only the
 * types in [TYPES] are kept, unknown types are dropped by [parse].
 */
data class RemoteCommand(
    val id: Long,
    val command: String,
    val payload: JsonObject?,
) {
    companion object {
        /** The command types this client understands. */
        val TYPES = setOf("FORCE_SYNC", "REBOOT_APP", "CLEAR_CACHE", "INSTALL_APK", "OPEN_STORE")

        /** Pull the typed commands out of a poll body, unknown types dropped. */
        fun parse(json: JsonObject): List<RemoteCommand> =
            (json["commands"] as? JsonArray).orEmpty().mapNotNull { i ->
                val o = i as? JsonObject ?: return@mapNotNull null
                // A non-numeric or missing id skips the entry; an id that is an object or array
                // throws from jsonPrimitive.
                val id = o["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                val c = o["command"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                if (c !in TYPES) return@mapNotNull null
                // The payload is null when absent or not an object.
                RemoteCommand(id, c, o["payload"] as? JsonObject)
            }
    }
}
