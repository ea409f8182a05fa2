/*
 * Describes one zone as an immutable serializable record: its labels and type, how its metric
 * values are sourced, which tiles it shows, and its optional status, schedule, maintenance, notice
 * and background media.
 */
package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Only name and type have no default, so decoding fails if either is missing. Any other field left
 * out takes its default, such as dataMode AUTO and the air temperature and humidity tiles.
 */
@Serializable
data class ZoneConfig(
    val name: LocalizedText,
    val subtitle: LocalizedText? = null,
    val type: ZoneType,
    val dataMode: DataMode = DataMode.AUTO,
    val sensorId: String? = null,
    /** Fixed value per metric. */
    val manual: Map<MetricType, ManualEntry> = emptyMap(),
    val sources: List<SourceConfig> = emptyList(),
    /** Which metric tiles to show on the screen. */
    val visibleMetrics: List<MetricType> = listOf(MetricType.AIR_TEMP, MetricType.HUMIDITY),
    val status: ZoneStatus? = null,
    val openingHours: Schedule? = null,
    val maintenance: List<MaintenanceWindow> = emptyList(),
    val notice: ZoneNotice? = null,
    val backgroundMedia: String? = null,
)
