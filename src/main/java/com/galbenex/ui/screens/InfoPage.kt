package com.galbenex.ui.screens

/**
 * The info screen's pages.
 */
internal enum class InfoPage {
    /**
     * Declaration order fixes each page's ordinal.
     */
    CLOCK,
    DETAILS,
    AIR,
    SEA_NOW,
    SEA_DAY,
    MOUNTAIN,
}
