package com.galbenex.model

/** How strongly a value warrants attention. */
enum class AttentionLevel {
    /**
     * Ordinals follow declaration order, so WATCH compares below WARNING.
     */
    WATCH,
    WARNING,
}
