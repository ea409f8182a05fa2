package com.galbenex.ui

import com.galbenex.model.PlaylistItem

/** One screen in the cycle: the item, its show time, optional widget, skip flag and copy index. */
data class ScheduledScreen(
    val item: PlaylistItem,
    val durationSeconds: Int,
    val widget: String? = null,
    val skip: Boolean = false,
    val copy: Int = 0,
    /** Seconds per page for paging screens; null otherwise. */
    val pageSeconds: Int? = null,
)
