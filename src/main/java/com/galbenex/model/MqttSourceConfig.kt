package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * A message-bus reading source: an MQTT broker and the topic to read from it.
 *
 * - [brokerUrl] is the broker to connect to.
 * - [topic] is the topic to subscribe to.
 * - [qos] is the MQTT quality-of-service level, 1 by default.
 * - [credentialRef] is an optional reference to the stored broker credential; the credential
 *   itself is not part of this config.
 */
@Serializable
data class MqttSourceConfig(
    val brokerUrl: String,
    val topic: String,
    val qos: Int = 1,
    val credentialRef: String? = null,
)
