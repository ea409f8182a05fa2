package com.galbenex.ui

/** One slot in the cycle: which screen ([index]) and which copy of it ([serial]). */
data class ScreenSlot(
    val index: Int,
    val serial: Int,
)
