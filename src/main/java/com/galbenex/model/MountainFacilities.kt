package com.galbenex.model

/** Vleky a sjezdovky střediska. */
data class MountainFacilities(
    val source: String,
    val readAtMs: Long,
    val liftsOpen: Int,
    val liftsTotal: Int,
    val pistesOpen: Int,
    val pistesTotal: Int,
    val lifts: List<MountainFacility> = emptyList(),
    val pistes: List<MountainFacility> = emptyList(),
)
