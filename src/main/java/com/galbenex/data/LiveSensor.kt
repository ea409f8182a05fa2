package com.galbenex.data

import com.galbenex.model.ManualEntry
import com.galbenex.model.MetricType

/** The latest reading from one sensor, plus what we know about when it was taken. */
data class LiveSensor(
    val values: Map<MetricType, Double>,
    /** Server time when the sensor took the reading. */
    val measuredAtMs: Long,
    /** Our own clock when we received it. */
    val receivedAtMs: Long,
    val quality: SensorQuality = SensorQuality.OK,
    /** Metrics overridden by hand; the rest are still live from the sensor. */
    val manual: Map<MetricType, ManualEntry> = emptyMap(),
)
