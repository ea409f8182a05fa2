package com.galbenex.sensor

/** One resolved metric value with its state and age. */
data class ResolvedValue(
    val value: Double?,
    val state: ValueState,
    val ageSeconds: Long? = null,
)
