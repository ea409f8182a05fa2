package com.galbenex.adapters

import com.galbenex.data.LiveSensor
import com.galbenex.data.SensorQuality
import com.galbenex.data.metricFromWire
import com.galbenex.model.MetricType
import com.galbenex.model.SourceConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Decoder of Shelly Gen2+ RPC payloads. Accepts several shapes:
 *
 * - `NotifyFullStatus` / `NotifyStatus`: `params` → component map.
 * - `NotifyEvent` and other methods: no temperatures — intentionally `null`.
 * - RPC response: `{"id":1,"src":"…","result": <params-shape>}`.
 * - Status object / topic `…/status/<component>`: the **root** is the component map (or the component itself).
 *
 * The `source.map` keys are the canonical [MetricType] wire names, the values are `"<component>.<path>"`
 * (e.g. `{"water_temp":"temperature:0.tC","air_temp":"temperature:100.tC"}`). Components that are
 * missing from the payload are skipped silently.
 *
 * Plausible ranges are checked for temperature and humidity; other metrics are only checked to be finite.
 * A value from a component with a non-empty `errors` array counts as an error. Some valid values
 * together with errors give `DEGRADED`, no valid values at all give `ERROR`.
 */
object ShellyGen2Decoder : SourceDecoder {
    override val id = "shelly-gen2"
    override val partial = true

    override fun decode(payload: String, source: SourceConfig, nowMs: Long, topic: String?): LiveSensor? =
        decode(payload, source.map, nowMs, topic)

    fun decode(payload: String, map: Map<String, String>, nowMs: Long, topic: String? = null): LiveSensor? {
        // With no mapping nothing could be extracted, so the payload is not even parsed.
        if (map.isEmpty()) return null
        // Malformed JSON and non-object roots such as arrays or bare values both give null, not an
        // ERROR reading.
        val root = runCatching { Json.parseToJsonElement(payload.trim()) }.getOrNull() as? JsonObject ?: return null
        val comps = components(root, topic) ?: return null
        val values = LinkedHashMap<MetricType, Double>()
        var errors = 0
        for ((wire, ref) in map) {
            val metric = metricFromWire(wire) ?: continue // a mismatched wire key is ignored; it cannot paint anything
            val compName = ref.substringBefore('.')
            // Example: "temperature:0.tC" gives component "temperature:0" and path ["tC"]; a ref
            // without a dot leaves the component object itself, which then counts as an error.
            val path = ref.substringAfter('.', "").split('.').filterNot { it.isEmpty() }
            val comp = comps[compName] as? JsonObject ?: continue
            // A non-empty errors array discards the value even when it looks like a valid number.
            val faulty = (comp["errors"] as? JsonArray)?.isNotEmpty() == true
            var el: JsonElement? = comp
            for (k in path) el = (el as? JsonObject)?.get(k)
            // Only unquoted JSON numbers count; a string such as "21.4" or a JSON null is an
            // error.
            val num = (el as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.doubleOrNull
            if (faulty || num == null) { errors++; continue }
            if (!num.isFinite()) { errors++; continue }
            // Metrics without an entry in RANGE accept any finite value.
            val bounds = RANGE[metric] ?: Double.NEGATIVE_INFINITY..Double.POSITIVE_INFINITY
            if (num !in bounds) { errors++; continue }
            values[metric] = num
        }
        // If every ref pointed at an unknown metric or a missing component, there is no reading
        // rather than an ERROR.
        if (values.isEmpty() && errors == 0) return null
        // Example: one metric in range and one at 75.0 water_temp gives DEGRADED; both invalid
        // gives ERROR.
        val quality = when {
            values.isEmpty() -> SensorQuality.ERROR
            errors > 0 -> SensorQuality.DEGRADED
            else -> SensorQuality.OK
        }
        return LiveSensor(values, measuredAtMs = nowMs, receivedAtMs = nowMs, quality = quality)
    }

    /** Pull out the component map according to the shape of the RPC — or `null`, if this payload has no status. */
    private fun components(root: JsonObject, topic: String?): Map<String, JsonElement>? {
        // A device's RPC error without a result is not a decoding error, but simply no status.
        if (root["error"] != null && root["result"] == null) return null
        // RPC response → unwrap the `result` envelope.
        (root["result"] as? JsonObject)?.let { return components(it, topic) }
        // Only a string method is an envelope; a missing or non-string method falls through to the
        // bare shapes below.
        when ((root["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
            "NotifyStatus", "NotifyFullStatus" -> {
                val params = root["params"] as? JsonObject ?: return null
                // Keys of params that do not look like "<name>:<index>" are dropped.
                return params.filterKeys { COMPONENT_KEY.matches(it) }
            }
            null -> Unit // not an RPC envelope—maybe this is already a component map
            else -> return null // NotifyEvent and other events/delta shapes do not carry temperatures → no data
        }
        // MQTT topic …/status/<component>: the root is that single component.
        val fromTopic = topic?.substringAfterLast("/status/", "")
            ?.takeIf { it.isNotEmpty() && COMPONENT_KEY.matches(it) }
        // The topic takes precedence over the root's own keys, e.g. ".../status/temperature:0"
        // gives {"temperature:0": root}.
        if (fromTopic != null) return mapOf(fromTopic to root)
        // Root object: all component keys → their contents; otherwise — unknown shape, no data.
        val comps = root.filterKeys(COMPONENT_KEY::matches)
        return comps.ifEmpty { null }
    }

    /**
     * Matches "temperature:0" or "switch:1", but not "sys" or "Temperature:0".
     */
    private val COMPONENT_KEY = Regex("""^[a-z0-9_]+:\d+$""")

    /** Plausible ranges per metric; metrics not listed here are only checked to be finite. */
    private val RANGE = mapOf(
        MetricType.WATER_TEMP to 0.0..60.0,
        MetricType.AIR_TEMP to -60.0..60.0,
        MetricType.HUMIDITY to 0.0..100.0,
    )
}
