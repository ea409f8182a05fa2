package com.galbenex.data

import com.galbenex.model.GlobalConfig

/**
 * Resolves the configured sensor API base URL, or null if none is set.
 */
object SensorEndpoints {
    fun url(global: GlobalConfig): String? = global.sensorApi?.baseUrl?.takeIf { it.isNotBlank() }
}
