package com.galbenex.showcase

import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.MaintenanceWindow
import com.galbenex.model.PlaylistItem
import com.galbenex.model.Schedule
import com.galbenex.model.ShowcaseContent
import com.galbenex.model.ShowcaseItem
import com.galbenex.model.ShowcaseSection
import com.galbenex.model.TickerMessage
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneStatus
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Pure evaluation of the content freshness + availability rules.
 * All functions take an explicit `now` so every rule is unit-testable.
 */
object ContentValidity {

    /** The venue zone: rules read literally in its local time. */
    fun zoneOf(global: GlobalConfig): ZoneId =
        runCatching { ZoneId.of(global.timezone) }.getOrElse { ZoneId.systemDefault() }

    /**
     * ISO instant parser tolerant to several shapes: `T`-qualified local
     * datetimes, UTC instants (`...Z`), explicit offsets (`+03:00`), and bare
     * dates (start-of-that-day, or start of the next day with [endOfDay]).
     * `null`/blank → null (open-ended); an unparseable stamp also degrades to
     * open-ended.
     */
    fun parseInstant(text: String?, zone: ZoneId, endOfDay: Boolean = false): Instant? {
        val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Because runCatching is inline, each `return` leaves parseInstant on the first shape that
        // parses. A parse exception only moves on to the next shape. Offset-qualified stamps are
        // tried first since they carry their own zone.
        runCatching { return OffsetDateTime.parse(t).toInstant() }
        // A local datetime is read in `zone`, so the same text maps to different instants in
        // different venues.
        runCatching { return LocalDateTime.parse(t).atZone(zone).toInstant() }
        runCatching {
            val date = LocalDate.parse(t)
            return if (endOfDay) {
                // A bare end date keeps the rule valid through that whole local day, until the
                // next midnight in `zone`.
                date.plusDays(1).atStartOfDay(zone).toInstant() // `until` is exclusive
            } else date.atStartOfDay(zone).toInstant()
        }
        return null
    }

    /**
     * True inside the rule's half-open `[validFrom, validUntil)` window; a bare
     * validUntil date means "until the end of that day" = start of the next day,
     * exclusive.
     */
    private fun withinWindow(from: String?, until: String?, now: ZonedDateTime): Boolean {
        val zone = now.zone
        val start = parseInstant(from, zone)
        // Only the end gets end-of-day treatment, so a bare `from` date starts at that day's
        // midnight.
        val end = parseInstant(until, zone, endOfDay = true)
        val instant = now.toInstant()
        if (start != null && instant < start) return false
        if (end != null && instant >= end) return false
        return true
    }

    fun activeMessages(messages: List<TickerMessage>, now: ZonedDateTime): List<TickerMessage> =
        messages.filter { withinWindow(it.validFrom, it.validUntil, now) }

    /**
     * A content rule with no `schedule` is always eligible; otherwise `days` is
     * an AND day-of-week gate and `from`/`to` a local-time window. `from > to`
     * means an overnight window (22:00–06:00) crossing midnight.
     */
    fun scheduleMatches(schedule: Schedule?, now: ZonedDateTime): Boolean {
        if (schedule == null) return true
        // Days use ISO numbering, Monday = 1 through Sunday = 7. An empty list allows every day.
        if (schedule.days.isNotEmpty() && now.dayOfWeek.value !in schedule.days) return false
        // An unparseable time counts as unset, and if both are unparseable the whole day matches.
        val from = schedule.from?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        val to = schedule.to?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        if (from == null && to == null) return true
        val t = now.toLocalTime()
        return when {
            // Overnight example: with 22:00–06:00, both 23:30 and 05:59 match, but 06:00 does not.
            // When `from` equals `to`, the next branch never matches, so the window is empty.
            from != null && to != null && from > to -> t >= from || t < to // overnight
            from != null && to != null -> t >= from && t < to
            from != null -> t >= from
            else -> t < to!!
        }
    }

    private fun inMaintenance(window: MaintenanceWindow, now: ZonedDateTime): Boolean {
        val fromText = window.from?.trim().orEmpty()
        val toText = window.to?.trim().orEmpty()
        // An incomplete window is no window.
        if (fromText.isEmpty() || toText.isEmpty()) return false
        // Stamped windows (…T…) take precedence and ignore the weekly `days` pattern.
        if (fromText.contains('T') || toText.contains('T')) {
            val zone = now.zone
            // Unlike validity rules, an unparseable stamp here means no maintenance rather than
            // open-ended.
            val from = parseInstant(fromText, zone) ?: return false
            val to = parseInstant(toText, zone) ?: return false
            val instant = now.toInstant()
            return instant >= from && instant < to // half-open, like validity rules
        }
        // All-clock window = a schedule with mandatory times.
        return scheduleMatches(
            Schedule(days = window.days, from = fromText, to = toText),
            now,
        )
    }

    /**
     * A zone's effective status. Maintenance wins over all; when both
     * `openingHours` times are set, being outside them yields closed, and being
     * inside yields open unless an explicit `status` is set (then that wins).
     * Without hours the explicit `status` is returned as is.
     */
    fun zoneStatus(zone: ZoneConfig, now: ZonedDateTime): ZoneStatus? {
        if (zone.maintenance.any { inMaintenance(it, now) }) return ZoneStatus.MAINTENANCE
        val hours = zone.openingHours
        // Opening hours apply only when both times are non-blank; `days` alone has no effect.
        if (hours != null && !hours.from.isNullOrBlank() && !hours.to.isNullOrBlank()) {
            if (!scheduleMatches(hours, now)) return ZoneStatus.CLOSED
            // An explicit status other than NONE overrides OPEN inside the hours.
            if (zone.status == null || zone.status == ZoneStatus.NONE) {
                return ZoneStatus.OPEN
            }
        }
        // This can be null when no status is set and no hours apply.
        return zone.status
    }

    /**
     * The zone's one standing message, or null when absent/blank/expired.
     * `until` is parsed as an instant in the zone of `now` (a bare date means
     * the start of that day) and the notice shows strictly before it.
     */
    fun zoneNotice(zone: ZoneConfig, now: ZonedDateTime): LocalizedText? {
        val notice = zone.notice ?: return null
        // Text in either language is enough to show the notice.
        if (notice.text.bg.isBlank() && notice.text.en.isBlank()) return null
        val until = notice.until?.trim().orEmpty()
        if (until.isEmpty()) return notice.text // permanent
        // An unparseable `until` keeps the notice shown. A bare date ends it at that day's start,
        // earlier than a validity `until` would.
        val end = parseInstant(until, now.zone) ?: return notice.text
        return if (now.toInstant() < end) notice.text else null
    }

    /** `available` plus the optional per-item validity window. */
    fun isAvailable(item: ShowcaseItem, now: ZonedDateTime): Boolean =
        item.available && withinWindow(item.validFrom, item.validUntil, now)

    /**
     * Sections with their currently-eligible items. An item-less section with a
     * qr is kept as is; otherwise stale items are dropped, and a section left
     * with no items disappears entirely.
     */
    fun availableSections(content: ShowcaseContent, now: ZonedDateTime): List<ShowcaseSection> =
        content.sections.mapNotNull { section ->
            when {
                // Empty data sections with a qr stay.
                section.items.isEmpty() && section.qr != null -> section
                else -> {
                    val items = section.items.filter { isAvailable(it, now) }
                    section.copy(items = items).takeIf { it.items.isNotEmpty() }
                }
            }
        }

    /**
     * Playlist-item eligibility: enabled, within validity, schedule matching
     * `now`. Showcase items with sections additionally need at least one
     * section with anything to show (available item, or a qr-only section).
     */
    fun isActive(item: PlaylistItem, now: ZonedDateTime): Boolean {
        if (!item.enabled) return false
        if (!withinWindow(item.validFrom, item.validUntil, now)) return false
        if (!scheduleMatches(item.schedule, now)) return false
        val showcase = item.showcase ?: return true
        // A showcase with no sections at all stays active. One whose sections all empty out does
        // not.
        return showcase.sections.isEmpty() || availableSections(showcase, now).isNotEmpty()
    }
}
