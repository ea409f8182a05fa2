package com.galbenex.data

import com.galbenex.model.MetricMapping
import com.galbenex.model.MetricType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * House payload names → canonical sensor payloads.
 * The mapped path must resolve to a numeric primitive or a numeric string;
 * anything else yields no value for that metric (never zero).
 */
internal object LanPayloadParser {

    fun parse(
        body: String,
        mapping: Map<String, MetricMapping>,
        nowMs: Long,
    ): LiveSensor? {
        // Malformed JSON yields null instead of throwing.
        val root = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull() ?: return null
        // A non-empty mapping switches entirely to the house format, and any canonical `values`
        // array is ignored.
        val values = if (mapping.isNotEmpty()) mapped(root, mapping) else canonical(root)
        // No usable metric means no sensor at all, not an empty reading.
        if (values.isEmpty()) return null
        // Quality is read only from a top-level string. An absent or non-string field, or any
        // other text, means OK.
        val quality = when ((root as? JsonObject)?.get("quality")
            ?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }) {
            "degraded" -> SensorQuality.DEGRADED
            "error" -> SensorQuality.ERROR
            else -> SensorQuality.OK
        }
        // Both timestamps are the receipt time, because no payload timestamp is read here.
        return LiveSensor(
            values = values,
            measuredAtMs = nowMs,
            receivedAtMs = nowMs,
            quality = quality,
        )
    }

    /** The hub's own wire format: a top-level `values` array. */
    private fun canonical(root: JsonElement): Map<MetricType, Double> {
        val array = (root as? JsonObject)?.get("values") as? JsonArray
        return SensorPayloadParser.parseValues(array)
    }

    /** House API: each mapping resolves a JSONPath; extracted `value*scale` converts to
     *  canonical by the mapping's `unit`. */
    private fun mapped(root: JsonElement, mapping: Map<String, MetricMapping>): Map<MetricType, Double> {
        val out = linkedMapOf<MetricType, Double>()
        for ((wire, m) in mapping) {
            // Unknown wire names are skipped.
            val type = metricFromWire(wire) ?: continue
            // Objects and arrays are skipped; only primitives can carry a value.
            val primitive = JsonPathLite.select(root, m.path) as? JsonPrimitive ?: continue
            // JSON null does not parse, so it is skipped rather than read as zero. The trimmed
            // retry also accepts padded strings.
            val raw = primitive.doubleOrNull
                ?: primitive.content.trim().toDoubleOrNull() // string-encoded numbers ("21.4")
                ?: continue
            // The string forms "NaN" and "Infinity" parse, so they are rejected here.
            if (raw.isInfinite() || raw.isNaN()) continue
            // Scale is applied before unit conversion. For example, raw 214 with scale 0.1 becomes
            // 21.4 in the mapping's unit.
            out[type] = SensorPayloadParser.toCanonical(type, raw * m.scale, m.unit)
        }
        return out
    }
}
