package com.galbenex.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The player's media health: files that were skipped (with the space they
 * would need), and files currently failing mid-playback (flagged, and cleared
 * again the moment they play). Both are reported in the heartbeat.
 */
object MediaHealth {
    data class Skipped(val files: Int, val bytes: Long)

    private val _skipped = MutableStateFlow<Skipped?>(null)
    val skipped: StateFlow<Skipped?> = _skipped.asStateFlow()

    /** File names currently failing to play, at most MAX_FAILED of them. */
    private val _failed = MutableStateFlow<Set<String>>(emptySet())
    val failed: StateFlow<Set<String>> = _failed.asStateFlow()

    const val MAX_FAILED = 5

    fun setSkipped(files: Int, bytes: Long) {
        // A zero or negative count clears the report, whatever bytes says.
        _skipped.value = if (files > 0) Skipped(files, bytes) else null
    }

    fun playbackFailed(path: String) {
        val name = fileName(path)
        // Duplicates are ignored. Once MAX_FAILED names are held, new failures are dropped, not
        // swapped in, until played() clears one.
        _failed.update { if (name in it || it.size >= MAX_FAILED) it else it + name }
    }

    fun played(path: String) {
        val name = fileName(path)
        _failed.update { if (name in it) it - name else it }
    }

    /**
     * Drops any query string and directory, then caps at 80 characters: "a/b/clip.mp4?v=2" gives
     * "clip.mp4".
     */
    fun fileName(path: String): String =
        path.substringBefore('?').substringAfterLast('/').take(80)

    /** Bytes rounded up to whole megabytes. */
    fun megabytes(bytes: Long): Long = (bytes + 999_999) / 1_000_000

    /** The media part of the heartbeat, or null when there is nothing to report. */
    fun heartbeatPart(): JsonObject? {
        val s = _skipped.value
        val f = _failed.value
        if (s == null && f.isEmpty()) return null
        return buildJsonObject {
            if (s != null) {
                put("skipped", s.files)
                // Decimal megabytes, rounded up: 1 byte gives 1, 1_000_001 gives 2.
                put("needMb", megabytes(s.bytes))
            }
            // Sorted so the heartbeat lists names in a stable order.
            if (f.isNotEmpty()) put("failed", JsonArray(f.sorted().map { JsonPrimitive(it) }))
        }
    }
}
