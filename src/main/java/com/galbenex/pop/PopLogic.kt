package com.galbenex.pop

import java.time.Instant

/**
 * Pure POP helpers, free of Android dependencies.
 */
object PopLogic {

    /**
     * Observed completion status, decided once at frame end.
     *
     * Completed means played for at least 90% of the planned duration, otherwise interrupted.
     * A missing planned duration can never prove completion.
     */
    fun playbackStatus(plannedMs: Long?, actualMs: Long): PopStatus =
        if (plannedMs != null && plannedMs > 0 && actualMs * 10 >= plannedMs * 9) PopStatus.COMPLETED
        else PopStatus.INTERRUPTED

    /** ISO-8601 UTC. */
    fun isoUtc(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

    /**
     * sha256 of the media, derived from its file name: `.../<sha256>.<ext>` → `<sha256>`;
     * null unless the name is exactly 64 lowercase hex chars.
     */
    fun mediaSha256(pathOrRef: String?): String? {
        // With no '/' the whole string is the file name.
        val file = pathOrRef?.substringAfterLast('/') ?: return null
        // Only the last extension is dropped: "a.tar.gz" leaves "a.tar", which fails the match.
        val digest = file.substringBeforeLast('.')
        // The whole name must match, so uppercase hex or any prefix gives null.
        return digest.takeIf { it.matches(SHA256) }
    }

    private val SHA256 = "[0-9a-f]{64}".toRegex()
}
