package com.galbenex.ui

/**
 * Type scale used by portrait-mode screens.
 */
object PortraitType {
    const val TITLE = 40
    const val NAME = 26
    const val PRICE = 26
    const val BODY = 20
    const val CAPTION = 17
    const val SECTION = 24
}
