package com.galbenex.ui.screens

/**
 * Attribution, licence and optional pollen credit for the page's source line.
 */
data class AirSource(val attribution: String, val licence: String, val pollen: String?)
