package com.galbenex.model

/**
 * Traffic-light style sea condition flag.
 */
enum class SeaFlag { GREEN, YELLOW, RED }
