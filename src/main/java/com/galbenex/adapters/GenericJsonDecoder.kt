package com.galbenex.adapters

import com.galbenex.data.LanPayloadParser
import com.galbenex.data.LiveSensor
import com.galbenex.model.SourceConfig

/**
 * Decoder for "someone else's" single-device JSON: the payload is a JSON object in which the metrics
 * lie under third-party keys (e.g., `{"t1":21.4,"t2":18.9,"ph":7.3}`), and the user maps them
 * (e.g. `{"water_temp":"t1","ph":"ph"}`) in the source's mapping.
 */
object GenericJsonDecoder : SourceDecoder {
    override val id = "generic-json"
    /**
     * Only source.mapping differs from the canonical decoder; the topic is ignored, so every
     * message is read with one mapping.
     */
    override fun decode(payload: String, source: SourceConfig, nowMs: Long, topic: String?): LiveSensor? =
        LanPayloadParser.parse(payload, source.mapping, nowMs)
}
