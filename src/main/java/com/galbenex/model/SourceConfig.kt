package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * An external sensor feed, reached over HTTP or MQTT depending on [transport].
 */
@Serializable
data class SourceConfig(
    val id: String,
    val adapter: String = "canonical",
    val transport: SensorSourceType = SensorSourceType.HTTP,
    val http: HttpSourceConfig? = null,
    val mqtt: MqttSourceConfig? = null,
    val mapping: Map<String, MetricMapping> = emptyMap(),
    val map: Map<String, String> = emptyMap()
)
