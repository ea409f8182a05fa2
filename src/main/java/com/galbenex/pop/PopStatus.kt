package com.galbenex.pop

/**
 * Lifecycle of a PoP row. A row is opened [INTERRUPTED] and is closed with its
 * final status once the outcome is known, so a row that is never closed stays
 * [INTERRUPTED], never falsely [COMPLETED].
 */
enum class PopStatus {
    /**
     * Stored and uploaded by name, so renaming a constant breaks existing rows.
     */
    COMPLETED, INTERRUPTED, FAILED
}
