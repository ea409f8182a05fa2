/*
 * Player states, each carrying the string sent as the heartbeat's `state` value.
 */
package com.galbenex.radio

enum class RadioState(val wire: String) { OFF("off"), CONNECTING("connecting"), PLAYING("playing"), RETRYING("retrying"), PAUSED("paused") }
