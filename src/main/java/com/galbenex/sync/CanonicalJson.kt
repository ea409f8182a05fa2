package com.galbenex.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.floor

/**
 * Canonical JSON for signing. Rules:
 *   - object keys sorted with String.compareTo (UTF-16 unit order)
 *   - no whitespace
 *   - integral numbers written as integers
 *   - strings escaped as JSON
 *   - arrays keep their order
 */
object CanonicalJson {
    fun encode(e: JsonElement): String = when (e) {
        is JsonObject -> e.keys.sorted()
            .joinToString(",", "{", "}") { "${quote(it)}:${encode(e.getValue(it))}" }
        is JsonArray -> e.joinToString(",", "[", "]") { encode(it) }
        JsonNull -> "null"
        is JsonPrimitive -> if (e.isString) quote(e.content) else number(e.content)
    }

    // A number token with a fraction or exponent that holds an integral value
    // below 1e15 is written as that integer; any other token stays as written.
    private fun number(raw: String): String {
        // Plain integer tokens pass through untouched, so digits beyond Double precision are never
        // rounded.
        if ('.' !in raw && 'e' !in raw && 'E' !in raw) return raw
        // An unparseable token is kept as written rather than failing the encode.
        val d = raw.toDoubleOrNull() ?: return raw
        // Values at or above 1e15 keep their text, so toLong is exact and unrounded. For example
        // "3.0" becomes "3" and "1.5e2" becomes "150", but "2.5" stays as written.
        if (d.isInfinite() || d.isNaN() || d != floor(d) || abs(d) >= 1e15) return raw
        return d.toLong().toString()
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\b' -> append("\\b")
                c == '\u000C' -> append("\\f")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c.code < 0x20 -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
