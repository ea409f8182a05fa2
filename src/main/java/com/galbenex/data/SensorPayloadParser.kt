package com.galbenex.data

import com.galbenex.model.MetricType

/**
 * Maps a metric name from the wire format to its [MetricType], or null if unknown.
 */
fun metricFromWire(name: String?): MetricType? = when (name) {
    "air_temp" -> MetricType.AIR_TEMP
    "humidity" -> MetricType.HUMIDITY
    "water_temp" -> MetricType.WATER_TEMP
    else -> null
}
