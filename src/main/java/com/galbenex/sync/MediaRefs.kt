package com.galbenex.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Finds and rewrites `media:` references in a JSON tree.
 */
object MediaRefs {

    /** Every `media:` reference anywhere in [sequence], at any level of nesting, without the prefix. */
    fun collect(sequence: JsonElement, out: MutableSet<String> = mutableSetOf()): Set<String> {
        when (sequence) {
            is JsonObject -> sequence.values.forEach { collect(it, out) }
            is JsonArray -> sequence.forEach { collect(it, out) }
            is JsonPrimitive -> {
                if (sequence.isString && sequence.content.startsWith(MediaRef.PREFIX)) {
                    out.add(sequence.content.removePrefix(MediaRef.PREFIX))
                }
            }
        }
        return out
    }

    /**
     * Rewrites every `media:<name>` in the tree to whatever [resolve] maps it to, and leaves the rest
     * of the tree untouched. When [resolve] returns null, that reference stays as it was.
     */
    fun rewrite(sequence: JsonElement, resolve: (name: String) -> String?): JsonElement = when (sequence) {
        is JsonObject -> JsonObject(sequence.mapValues { rewrite(it.value, resolve) })
        is JsonArray -> JsonArray(sequence.map { rewrite(it, resolve) })
        is JsonPrimitive -> when {
            sequence.isString && sequence.content.startsWith(MediaRef.PREFIX) -> {
                val name = sequence.content.removePrefix(MediaRef.PREFIX)
                resolve(name)?.let { JsonPrimitive(it) } ?: sequence
            }
            else -> sequence
        }
    }
}
