package com.galbenex.ui

/** Device facts shown in the info panel. */
data class DeviceFacts(
    val model: String,
    val android: String,
    val hardwareId: String,
    val ip: String?,
    val version: String,
    /** Free space in MB, or null when unknown. */
    val freeMb: Long? = null,
)
