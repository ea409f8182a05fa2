package com.galbenex.ui

import com.galbenex.model.GlobalConfig
import com.galbenex.model.PlaylistItem
import com.galbenex.model.PresetMode
import com.galbenex.model.ScreenType
import java.time.ZonedDateTime

/** Assembles one playlist cycle from the enabled screens. */
object PlaylistScheduler {

    /**
     * Per-screen-type durations (seconds) for each engagement preset, used when
     * a playlist item has no explicit `duration`. Index 4 holds the preset's
     * target loop length.
     */
    private val PRESETS: Map<PresetMode, IntArray> = mapOf(
        PresetMode.QUICK_GLANCE     to intArrayOf(8, 10, 8, 10, 60),
        PresetMode.OPTIMAL          to intArrayOf(12, 15, 12, 15, 90),
        PresetMode.RELAXED_READING  to intArrayOf(20, 25, 20, 25, 150)
    )

    fun presetOf(mode: PresetMode?): IntArray? = mode?.let { PRESETS[it] }

    private const val CANVAS_HEIGHT = 540

    /** External / paid placements are paced by the ad-share control rather than
     * played as natural screens. */
    fun isExternal(item: PlaylistItem): Boolean = item.sponsored || item.creativeId != null

    /**
     * The item's explicit duration, else the preset's seconds for its type
     * (ad/info/widgets), else the global default.
     */
    private fun defaultSeconds(item: PlaylistItem, global: GlobalConfig, preset: IntArray?): Int {
        return item.duration ?: when (preset) {
            null -> global.screenDuration
            else -> when (item.type) {
                ScreenType.AD      -> preset[0]
                ScreenType.INFO    -> preset[1]
                ScreenType.WIDGETS -> preset[2]
                else               -> global.screenDuration
            }
        }
    }

    fun build(
        items: List<PlaylistItem>,
        global: GlobalConfig,
        now: ZonedDateTime? = null,
        canvasHeight: Int = CANVAS_HEIGHT,
        /** Pre-measured page count for flip-capable screens, or null. */
        infoPages: Int? = null
    ): List<ScheduledScreen> {
        if (items.isEmpty()) return emptyList()
        val plan = global.playlist
        val preset = plan?.presetMode?.let { PRESETS[it] }
        val adShare = plan?.externalAdsSharePercent?.coerceIn(0, 100)

        // Total seconds per screen, using defaultSeconds as the base screen duration.
        fun duration(item: PlaylistItem) =
            durationSeconds(item, global.copy(screenDuration = defaultSeconds(item, global, preset)), now, canvasHeight, infoPages)

        // Natural content fills the cycle by priority weight (1–2×). External
        // placements are paced by the ad-share control below instead.
        val internal = items.filter { !isExternal(it) }
            .flatMap { List(it.priorityWeight.coerceIn(1, 2)) { _ -> it } }
        val external = items.filter { isExternal(it) }

        val ordered: List<PlaylistItem> = when {
            plan == null || adShare == null -> items.flatMap { List(it.priorityWeight.coerceIn(1, 2)) { _ -> it } }
            internal.isEmpty() -> external
            external.isEmpty() || adShare == 0 -> internal
            else -> {
                // Insert one external placement per step internal screens so
                // external share ≈ adShare%. e.g. 30% → 1 ad per 2 content.
                val step = maxOf(1, (100 - adShare) / adShare)
                val out = ArrayList<PlaylistItem>(internal.size + external.size)
                var e = 0
                for ((i, c) in internal.withIndex()) {
                    out.add(c)
                    if ((i + 1) % step == 0 && e < external.size) out.add(external[e++])
                }
                out
            }
        }

        // Total seconds per screen (the loop splits it across units).
        val durations = IntArray(ordered.size) { i -> duration(ordered[i]) }
        // Target loop length: explicit from the settings when present, else the preset's.
        val target: Int? = plan?.targetLoopSeconds?.coerceIn(30, 180) ?: preset?.get(4)

        val units = IntArray(ordered.size) { pageCount(ordered[it], global, now, canvasHeight, infoPages).coerceAtLeast(1) }
        // Per-unit time for multi-page screens, never below the unit minimum.
        val seconds = IntArray(ordered.size) { i ->
            if (units[i] > 1) maxOf(unitMin(ordered[i], units[i]), durations[i] / units[i]) else durations[i]
        }
        // The cycle is Σ(seconds[i]·units[i]); adjust seconds toward the target
        // within each screen's bounds.
        if (target != null) scaleToLoop(seconds, units, ordered, target)
        return ordered.mapIndexed { i, item ->
            if (units[i] > 1) ScheduledScreen(item, seconds[i] * units[i], pageSeconds = seconds[i])
            else ScheduledScreen(item, seconds[i])
        }
    }

    /** Per-unit floor/ceiling for distributed-time screens. */
    private fun unitMin(item: PlaylistItem, units: Int): Int =
        if (units > 1 && item.type != ScreenType.INFO) 3
        else 5

    private fun unitMax(item: PlaylistItem, units: Int): Int =
        if (units > 1) maxOf(
            unitMin(item, units),
            minOf(if (item.type != ScreenType.INFO) 60 else 120, 300 / units)
        )
        else if (item.type != ScreenType.AD) 300 else 120

    /**
     * Nudges `seconds` by ±1 per screen and pass until Σ(seconds·units) equals
     * the target, stopping when no screen can move without overshooting or
     * leaving its bounds.
     */
    private fun scaleToLoop(seconds: IntArray, units: IntArray, ordered: List<PlaylistItem>, target: Int) {
        fun cycle(): Int {
            var t = 0
            for (i in seconds.indices) t += seconds[i] * units[i]
            return t
        }
        var guard = seconds.size * 300 * 2
        while (cycle() != target && guard-- > 0) {
            val under = cycle() < target
            var moved = false
            for (i in ordered.indices) {
                if (under) {
                    val ceil = unitMax(ordered[i], units[i])
                    if (seconds[i] < ceil && cycle() + units[i] <= target) { seconds[i]++; moved = true }
                } else {
                    val floor = unitMin(ordered[i], units[i])
                    if (seconds[i] > floor && cycle() - units[i] >= target) { seconds[i]--; moved = true }
                }
            }
            if (!moved) return // every screen at its edge
        }
    }
}
