package com.galbenex.sensor

/**
 * Where a displayed reading came from.
 */
enum class ValueState {
    /**
     * A new state stays false in needsIndicator unless it is listed there.
     */
    LIVE,
    OVERRIDE,
    MANUAL,
    FALLBACK,
    OUTDATED,
    NO_DATA,
    DEMO,
    ;
    /** True for every state except LIVE and DEMO. */
    val needsIndicator: Boolean
        get() = this == OVERRIDE || this == MANUAL || this == FALLBACK || this == OUTDATED || this == NO_DATA
}
