package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * WiFi widget payload.
 *
 * `security` defaults to "WPA"; `password` may be null.
 */
@Serializable
data class WifiConfig(
    val ssid: String,
    val security: String = "WPA",
    val password: String? = null,
    val hidden: Boolean = false,
)
