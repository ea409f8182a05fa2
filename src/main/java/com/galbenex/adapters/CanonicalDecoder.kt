package com.galbenex.adapters

import com.galbenex.data.LanPayloadParser
import com.galbenex.data.LiveSensor
import com.galbenex.model.SourceConfig

/**
 * Identity decoder: the payload is already in the normalized format that [LanPayloadParser] reads,
 * so no field mapping is applied.
 */
object CanonicalDecoder : SourceDecoder {
    override val id = "canonical"
    /**
     * An empty mapping is passed, so neither the source nor the topic affects the result.
     */
    override fun decode(payload: String, source: SourceConfig, nowMs: Long, topic: String?): LiveSensor? =
        LanPayloadParser.parse(payload, emptyMap(), nowMs)
}
