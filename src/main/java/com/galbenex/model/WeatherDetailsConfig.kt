package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Weather Details rotation config.
 *
 * Master [enabled] false = fully inactive. With it on, only the individually
 * enabled pages ([sea], [air], [seaConditions], [mountainConditions]) apply.
 *
 * [pageSeconds] defaults to 15.
 */
@Serializable
data class WeatherDetailsConfig(
    val enabled: Boolean = false,
    val sea: Boolean = false,
    val air: Boolean = false,
    val seaConditions: Boolean = false,
    val mountainConditions: Boolean = false,
    val pageSeconds: Int = 15
)
