package com.galbenex.pop

import com.galbenex.model.PlaylistItem

/**
 * Static access point for the app's one logger; the frame hooks do nothing until one is installed.
 */
object PopLog {

    /**
     * Volatile so hook threads see the installed logger.
     */
    @Volatile
    private var logger: PopLogger? = null

    fun install(logger: PopLogger) {
        // Orphans are closed before the logger is published, so recovery cannot close a frame this
        // logger opens.
        logger.recoverOrphans()
        PopLog.logger = logger
    }

    fun frameStarted(item: PlaylistItem, plannedDurationMs: Long?) {
        logger?.frameStarted(item, plannedDurationMs)
    }

    fun frameEnded(status: PopStatus? = null) {
        logger?.frameEnded(status)
    }
}
