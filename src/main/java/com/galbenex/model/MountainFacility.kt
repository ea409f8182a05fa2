/*
 * Describes one lift or piste; only name and status are required.
 */
package com.galbenex.model

data class MountainFacility(
    val name: String,
    val nameEn: String? = null,
    val status: String,
    val difficulty: String? = null,
    val road: Boolean = false,
)
