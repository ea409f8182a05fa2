package com.galbenex.data

/**
 * Structured problem codes. The evaluator produces these — NOT prose — so any
 * surface can render its own text, and we stay sentence-free.
 */
enum class IssueCode {
    // Identity / entitlement — device level.
    NOT_PAIRED, UNPAIRED, TRIAL_ENDED,
    // Sync.
    SYNC_FAILED, SYNC_REJECTED, CONFIG_EXPIRED, CONFIG_FALLBACK, CLOCK_SKEW,
    // Per-zone source issues.
    SOURCE_DOWN, CMS_SENSOR_MISSING, CLEARTEXT_BLOCKED,
    // Device / media.
    PERMISSION_MISSING, MEDIA_SKIPPED, MEDIA_FAILED,
}
