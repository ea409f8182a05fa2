package com.galbenex.ui.screens

/**
 * One page of the reading: its kind plus which sheet of the sequence it is
 * ([index] of [of]).
 */
data class MountainPart(val kind: Kind, val index: Int = 1, val of: Int = 1) {
    enum class Kind { TODAY, SLOPES, LIFTS, PISTES, FORECAST }

    /**
     * Only TODAY and SLOPES have presets, each a single sheet, 1 of 1.
     */
    companion object {
        val TODAY = MountainPart(Kind.TODAY)
        val SLOPES = MountainPart(Kind.SLOPES)
    }
}
