package com.galbenex.radio

/** The player's state and failure count, and when they last changed. */
data class RadioStatus(val state: RadioState, val failures: Int, val sinceMs: Long)
