package com.galbenex.adapters

import com.galbenex.data.LiveSensor
import com.galbenex.model.SourceConfig

/**
 * Sensor adapter: turns the payload of an MQTT topic into a [LiveSensor] according to its
 * [SourceConfig]. A new format is one class plus one entry in [AdapterRegistry].
 */
interface SourceDecoder {
    /** A unique id, the registry key. */
    val id: String

    /** `true` if the decoder may deliver only a **subset** of the configured values. Defaults to `false`. */
    val partial: Boolean get() = false

    /**
     * Returns `null` when nothing could be decoded from the payload.
     *
     * @param topic the **actual** MQTT topic the message came on; it can identify the component
     *   when several devices share one subscription.
     */
    fun decode(payload: String, source: SourceConfig, nowMs: Long, topic: String? = null): LiveSensor?
}
