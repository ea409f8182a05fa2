/*
 * Serializable demo settings; any field left out defaults to disabled, wave mode and a five-second
 * interval.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

@Serializable
data class DemoConfig(
    val enabled: Boolean = false,
    val mode: DemoMode = DemoMode.WAVE,
    val intervalSeconds: Int = 5,
)
