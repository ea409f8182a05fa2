package com.galbenex.ui

// An urgent broadcast message: its texts by key and an optional end time in ms.
data class UrgentMessage(val id: String, val texts: Map<String, String>, val untilMs: Long?)
