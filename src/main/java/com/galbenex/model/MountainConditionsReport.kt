/*
 * Holds one conditions snapshot; all parts except measuredAtMs and season are optional, defaulting
 * to null or an empty list.
 */
package com.galbenex.model

data class MountainConditionsReport(
    val measuredAtMs: Long,
    val season: String,
    val resort: String? = null,
    val base: MountainStation? = null,
    val top: MountainStation? = null,
    val days: List<MountainDay> = emptyList(),
    val report: MountainHandReport? = null,
    val facilities: MountainFacilities? = null,
)
