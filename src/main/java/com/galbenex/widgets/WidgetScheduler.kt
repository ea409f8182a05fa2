package com.galbenex.widgets

import com.galbenex.config.MediaLimits
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.model.WidgetEntry
import com.galbenex.ui.ScheduledScreen
import java.time.Instant
import java.time.LocalDate

/**
 * Schedules widget screens within a playlist loop.
 *
 * A playlist item of type WIDGETS displays ONE of its assigned widgets per
 * screen, rotating through the widgets with a modulo advanced once per loop
 * pass. Widgets whose data is stale or unavailable are skipped; if none are
 * usable, the screen is marked as skipped.
 */
internal object WidgetScheduler {

    const val MAX_FREQUENCY = 50
    const val MAX_WIDGET_AGE_MS = 24 * 60 * 60 * 1000L

    /** Widget frequency presets as (every n-th loop, times per loop):
     *  often = every loop once, very_often = every loop twice,
     *  rare = every 3rd loop once. Null/unknown = every 2nd loop once. */
    fun frequency(item: PlaylistItem): Pair<Int, Int> = when (item.widgetFrequency) {
        "often" -> 1 to 1
        "very_often" -> 1 to 2
        "rare" -> 3 to 1
        else -> 2 to 1
    }

    /** Doubles the screen-slots of WIDGETS items whose preset shows it twice per
     *  loop. A copy is placed half the loop later so the two views are spread
     *  across the loop instead of back-to-back. Unknown preset → unchanged. */
    fun expand(loop: List<ScheduledScreen>): List<ScheduledScreen> {
        // In loops of fewer than four screens, very_often items show only once per loop.
        if (loop.size < 4) return loop
        val extras = HashMap<Int, MutableList<ScheduledScreen>>()
        for ((i, s) in loop.withIndex()) {
            if (s.item.type == ScreenType.WIDGETS && frequency(s.item).second == 2) {
                // Each copy goes half the loop later, wrapping around: with 6 screens, slot 4 gets
                // its copy after slot 1. Its copy = 1 makes resolveScreens pick the next widget
                // for it.
                val at = (i + loop.size / 2) % loop.size
                extras.getOrPut(at) { mutableListOf() }.add(s.copy(copy = 1))
            }
        }
        if (extras.isEmpty()) return loop
        val out = mutableListOf<ScheduledScreen>()
        for ((i, s) in loop.withIndex()) {
            out.add(s)
            // Copies are keyed by original index, so they land after that slot in input order.
            extras[i]?.let { out.addAll(it) }
        }
        return out
    }

    /** Chooses the widget to display for each WIDGETS slot on this loop pass,
     *  using the (loopOrdinal / every) * perLoop + copy rotation over the
     *  usable widgets. */
    fun resolveScreens(
        loop: List<ScheduledScreen>,
        widgets: Map<String, WidgetEntry>,
        loopOrdinal: Int,
        nowMs: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now(),
    ): List<ScheduledScreen> = loop.map { s ->
        if (s.item.type != ScreenType.WIDGETS) return@map s
        // A loop of fewer than four screens holds no copy (see expand), so a pass uses one widget.
        val (every, perLoop) = frequency(s.item).let { if (loop.size < 4) it.first to 1 else it }
        // Item isn't scheduled this loop at all (e.g. "rare" shows a widgets
        // item once every third loop).
        if (loopOrdinal % every != 0) return@map s.copy(widget = null, skip = true)
        val usable = s.item.widgets.filter { usable(it, widgets[it], nowMs, today) }
        if (usable.isEmpty()) return@map s.copy(widget = null, skip = true)
        // Each pass uses up perLoop widgets. For very_often on pass 3 with 3 usable widgets, the
        // original picks 6 % 3 = 0 and the copy 7 % 3 = 1; rare on pass 6 picks 2.
        val pick = (loopOrdinal / every) * perLoop + s.copy
        s.copy(widget = usable[pick % usable.size], skip = false)
    }

    fun usable(id: String, entry: WidgetEntry?, nowMs: Long, today: LocalDate): Boolean =
        if (id == "NAME_DAYS") {
            // Name days skip the age check but need a name-day entry for today.
            entry != null && entry.data != null && !entry.stale &&
                WidgetPayloads.nameDay(entry.data, today) != null
        } else {
            usable(entry, nowMs)
        }

    fun usable(entry: WidgetEntry?, nowMs: Long): Boolean {
        if (entry?.data == null || entry.stale) return false
        // An entry that is too old must never be displayed. Entries without a
        // parseable timestamp stay usable.
        val fetched = entry.fetchedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // An entry exactly 24 hours old is still usable, and a timestamp in the future gives a
        // negative age and passes.
        return fetched == null || nowMs - fetched <= MAX_WIDGET_AGE_MS
    }

    /**
     * Returns a copy of [loop] where every item configured with enabled widgets
     * shows the first usable one of them on its loop pass.
     *
     * The widget shows only every n-th loop pass, where n is
     * [PlaylistItem.widgetFrequencyLoops] clamped to 1..[MAX_FREQUENCY]. The
     * chosen widget is carried on the copy together with the item's duration
     * clamped to 5..120 seconds (default 15).
     *
     * Widgets with no data, whose data has gone stale, or name days without a
     * name for [today], are skipped. A screen
     * with no usable widget is kept unchanged. Returns the original [loop] when
     * the loop or the widget map is empty.
     */
    fun inject(
        loop: List<ScheduledScreen>,
        widgets: Map<String, WidgetEntry>,
        loopOrdinal: Int,
        nowMs: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now(),
    ): List<ScheduledScreen> {
        if (loop.isEmpty() || widgets.isEmpty()) return loop
        val out = mutableListOf<ScheduledScreen>()
        for (s in loop) {
            val item = s.item
            if (item.enabledWidgets.isEmpty()) { out.add(s); continue }
            // A null value, or one below 1, means every pass.
            val every = (item.widgetFrequencyLoops ?: 1).coerceIn(1, MAX_FREQUENCY)
            // The widget shows only every n-th loop pass.
            if ((loopOrdinal + 1) % every != 0) { out.add(s); continue }
            val widgetId = pick(item, widgets, nowMs, today)
            if (widgetId == null) { out.add(s); continue }
            out.add(s.copy(widget = widgetId, durationSeconds = (item.duration ?: MediaLimits.WIDGET_SLOT_SECONDS).coerceIn(MediaLimits.MIN_SCREEN_SECONDS, MediaLimits.MAX_SCREEN_SECONDS)))
        }
        return out
    }

    /**
     * This always takes the first usable widget in configured order, with no rotation.
     */
    fun pick(item: PlaylistItem, widgets: Map<String, WidgetEntry>, nowMs: Long, today: LocalDate): String? =
        item.enabledWidgets.firstOrNull { usable(it, widgets[it], nowMs, today) }
}
