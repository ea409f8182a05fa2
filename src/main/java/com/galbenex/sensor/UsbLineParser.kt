/*
 * Splits a line on whitespace into a lowercased sensor id and numeric key=value pairs with
 * lowercased keys, skipping malformed tokens; a repeated key keeps its last value.
 */
package com.galbenex.sensor

object UsbLineParser {
    fun parse(line: String): UsbLine? {
        val tokens = line.trim().split(Regex("\\s+"))
        val id = tokens.firstOrNull()?.lowercase().orEmpty()
        // A blank line gives an empty id and returns null.
        if (id.isEmpty()) return null
        val values = mutableMapOf<String, Double>()
        for (token in tokens.drop(1)) {
            val pair = token.split('=', limit = 2)
            if (pair.size != 2) continue
            val number = pair[1].toDoubleOrNull() ?: continue
            values[pair[0].lowercase()] = number
        }
        return UsbLine(id, values)
    }
}
