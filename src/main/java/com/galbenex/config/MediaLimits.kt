package com.galbenex.config

/**
 * Operational limits for uploadable media. The byte ceiling is *derived* from
 * stream rates and clip length rather than written as a bare number.
 */
object MediaLimits {

    /**
     * Gives exactly 125 bytes per kbit/s each second, with no integer truncation.
     */
    private const val BYTES_PER_KBPS_SECOND = 1_000L / 8 // (kbit/s) × 1000 / 8
    private const val BYTES_PER_MB = 1_000_000L

    const val MAX_SCREEN_SECONDS = 120
    const val MAX_SHOWCASE_SECONDS = 300
    const val MIN_SCREEN_SECONDS = 5
    const val WIDGET_SLOT_SECONDS = 15

    /**
     * Upload size ceiling: 120 s of 8000 kbps video plus 192 kbps audio,
     * grown by 20% and rounded up to a 10 MB multiple.
     */
    val MAX_FILE_BYTES: Long = maxFileBytes(
        videoKbps = 8_000,
        audioKbps = 192,
        seconds = 120,
        headroomPercent = 20,
        roundUpMb = 10,
    )

    /**
     * Size of a clip of [seconds] at the given stream rates, grown by
     * [headroomPercent] and rounded up to a [roundUpMb] multiple.
     */
    fun maxFileBytes(
        videoKbps: Int,
        audioKbps: Int,
        seconds: Int,
        headroomPercent: Int,
        roundUpMb: Int,
    ): Long {
        val raw = (videoKbps + audioKbps) * BYTES_PER_KBPS_SECOND * seconds
        val withHeadroom = raw * (100 + headroomPercent) / 100
        val mb = roundUpMb * BYTES_PER_MB
        // Rounds up to a whole multiple of mb by ceiling division.
        return (withHeadroom + mb - 1) / mb * mb
    }
}
