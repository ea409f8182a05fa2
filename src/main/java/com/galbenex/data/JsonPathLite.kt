/*
 * Walks a path string left to right from the root, one segment at a time. Each dot or bracket step
 * moves into a child element. Any segment that cannot be resolved returns null at once.
 */
package com.galbenex.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The small JSONPath dialect metric mappings use: "$.a.b", bracket index
 * "$.arr[0]", quoted key "$['a-b']". No wildcards, filters or recursion; everything
 * else returns null. Values stay typed [JsonElement] so mapped extraction can read
 * string-encoded numbers ("21.4").
 */
internal object JsonPathLite {

    fun select(root: JsonElement, path: String): JsonElement? {
        val p = path.trim()
        // A bare "$" skips the loop and returns the root itself.
        if (!p.startsWith("$")) return null
        var node: JsonElement? = root
        var i = 1
        while (i < p.length) {
            when (p[i]) {
                '.' -> {
                    var j = i + 1
                    // A dotted key runs to the next dot or bracket, so "$.a[0]" reads key "a" and
                    // then index 0.
                    while (j < p.length && p[j] != '.' && p[j] != '[') j++
                    val key = p.substring(i + 1, j)
                    if (key.isEmpty()) return null
                    node = (node as? JsonObject)?.get(key) ?: return null
                    i = j
                }
                '[' -> {
                    // The first "]" after the bracket ends the segment, so a quoted key containing
                    // "]" is cut short there.
                    val close = p.indexOf(']', i)
                    if (close < 0) return null
                    val inside = p.substring(i + 1, close).trim()
                    // A key is quoted only when the same quote character opens and closes it.
                    // Otherwise the text is parsed as an index.
                    node = if (inside.length >= 2 && (inside[0] == '\'' || inside[0] == '"') &&
                        inside.last() == inside[0]
                    ) {
                        (node as? JsonObject)?.get(inside.substring(1, inside.length - 1)) ?: return null
                    } else {
                        // Non-numeric, negative or out-of-range indexes all yield null.
                        val index = inside.toIntOrNull() ?: return null
                        ((node as? JsonArray)?.getOrNull(index)) ?: return null
                    }
                    i = close + 1
                }
                else -> return null
            }
        }
        return node
    }
}
