package com.galbenex.ui

/** What a tap on the screen does. */
enum class TapAction { NONE, OPEN, NEXT_PAGE }
