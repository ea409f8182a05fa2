/*
 * Immutable value pairing a pollen type name with its grain amount and an integer level.
 */
package com.galbenex.model

data class PollenReading(
    val type: String,
    val grains: Double,
    val level: Int
)
