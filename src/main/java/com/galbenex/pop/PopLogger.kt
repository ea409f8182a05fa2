package com.galbenex.pop

import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import java.util.UUID

/**
 * Logs one POP event per played frame: opened when the frame starts, closed when the next
 * frame starts or when frameEnded is called.
 */
class PopLogger(
    private val store: PopStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // A null openId means no frame is open; only synchronized entry points change these fields.
    private var openId: Long? = null
    private var openPlannedMs: Long? = null
    private var openStartMs = 0L

    /** Stamp interrupted end boundaries for plays that died with a previous process. */
    fun recoverOrphans() {
        // Orphans get zero duration and the recovery time as their end, not the real stop time.
        store.orphanIds().forEach { id ->
            store.close(
                id,
                PopLogic.isoUtc(clock()),
                0L,
                PopStatus.INTERRUPTED,
            )
        }
    }

    @Synchronized
    fun frameStarted(item: PlaylistItem, plannedDurationMs: Long?) {
        // Closing first keeps at most one open row per logger.
        closeOpen(clock(), statusHint = null)
        openId = store.open(
            OpenPop(
                eventId = UUID.randomUUID().toString(),
                screenType = screenTypeOf(item),
                creativeId = item.creativeId,
                mediaSha256 = PopLogic.mediaSha256(item.media),
                advertiserId = item.advertiser,
                startMs = clock(),
                plannedDurationMs = plannedDurationMs,
            ),
        )
        // This is read after the insert, so it may be slightly later than the stored startMs.
        openStartMs = clock()
        openPlannedMs = plannedDurationMs
    }

    /** End the open frame without starting another. */
    @Synchronized
    fun frameEnded(status: PopStatus? = null) = closeOpen(clock(), statusHint = status)

    private fun closeOpen(nowMs: Long, statusHint: PopStatus?) {
        val id = openId ?: return
        // A clock stepping backwards gives 0, not a negative duration.
        val actual = (nowMs - openStartMs).coerceAtLeast(0)
        store.close(
            id,
            PopLogic.isoUtc(nowMs),
            actual,
            statusHint ?: PopLogic.playbackStatus(openPlannedMs, actual),
        )
        // A repeated frameEnded is a no-op.
        openId = null
    }

    private fun screenTypeOf(item: PlaylistItem): String = when (item.type) {
        ScreenType.SPA -> "spa"
        ScreenType.SHOWCASE -> "showcase"
        ScreenType.AD -> "ad"
        ScreenType.INFO -> "info"
        // No else branch, so a new ScreenType value fails to compile until it is mapped here.
        ScreenType.WIDGETS -> "widget"
    }
}
