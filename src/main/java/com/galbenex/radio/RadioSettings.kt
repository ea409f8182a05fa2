package com.galbenex.radio

/** The station to play, as taken from a heartbeat reply. */
data class RadioSettings(val station: String, val name: String, val url: String, val volume: Float)
