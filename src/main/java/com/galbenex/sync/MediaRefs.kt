package com.galbenex.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Finds and rewrites `media:` references in a JSON tree.
 */
object MediaRefs {

    /** Every `media:` reference anywhere in [element], at any level of nesting, without the prefix. */
    fun collect(element: JsonElement, out: MutableSet<String> = mutableSetOf()): Set<String> {
        when (element) {
            is JsonObject -> element.values.forEach { collect(it, out) }
            is JsonArray -> element.forEach { collect(it, out) }
            is JsonPrimitive -> {
                if (element.isString && element.content.startsWith(MediaRef.PREFIX)) {
                    out.add(element.content.removePrefix(MediaRef.PREFIX))
                }
            }
        }
        return out
    }

    /**
     * Rewrites every `media:<name>` in the tree to whatever [resolve] maps it to, and leaves the rest
     * of the tree untouched. When [resolve] returns null, that reference stays as it was.
     */
    fun rewrite(element: JsonElement, resolve: (name: String) -> String?): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { rewrite(it.value, resolve) })
        is JsonArray -> JsonArray(element.map { rewrite(it, resolve) })
        is JsonPrimitive -> when {
            element.isString && element.content.startsWith(MediaRef.PREFIX) -> {
                val name = element.content.removePrefix(MediaRef.PREFIX)
                resolve(name)?.let { JsonPrimitive(it) } ?: element
            }
            else -> element
        }
    }
}
