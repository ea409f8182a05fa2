package com.galbenex.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses the backend's `{"secrets": {"<ref>": {username?, password?, token?}}}`
 * credential-bundle body.
 *
 * Entries that are not objects are skipped. Returns `null` when the body itself
 * is not a valid secrets envelope (distinct from "valid, but zero credentials").
 */
object SourceSecretsParser {
    fun parse(body: String): Map<String, SourceSecret>? {
        val root = try {
            // Malformed JSON or a non-object root both yield null rather than an empty map.
            Json.parseToJsonElement(body.trim()) as? JsonObject
        } catch (e: Throwable) {
            return null
        } ?: return null
        // A missing or non-object "secrets" field marks the envelope invalid.
        val secrets = root["secrets"] as? JsonObject ?: return null
        return secrets.mapNotNull { (ref, v) ->
            val o = v as? JsonObject ?: return@mapNotNull null
            ref to SourceSecret(
                username = stringField(o, "username"),
                password = stringField(o, "password"),
                token = stringField(o, "token"),
            )
        }.toMap()
    }

    /**
     * Numbers, booleans and JSON null give a null field, not their text.
     */
    private fun stringField(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
