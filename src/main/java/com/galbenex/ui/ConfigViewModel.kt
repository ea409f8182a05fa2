package com.galbenex.ui

/**
 * A tap while the info panel is visible turns the page; otherwise demo
 * builds and mouse taps open the panel, and any other tap does nothing.
 */
fun screenTapAction(infoVisible: Boolean, demoBuild: Boolean, mouse: Boolean): TapAction =
    when {
        // Checked first, so an open panel always turns the page, even on demo builds.
        infoVisible -> TapAction.NEXT_PAGE
        demoBuild || mouse -> TapAction.OPEN
        else -> TapAction.NONE
    }
