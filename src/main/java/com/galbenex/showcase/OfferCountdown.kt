package com.galbenex.showcase

import com.galbenex.model.PlaylistItem
import com.galbenex.model.Schedule
import com.galbenex.model.ShowcaseItem
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** What an offer slide shows about when it ends, relative to now. */
object OfferCountdown {

    /**
     * Exactly one form is shown per slide: a countdown near the end, otherwise a date or a time of
     * day.
     */
    sealed interface Label {
        /** The last day the offer applies to. */
        data class UntilDate(val date: LocalDate) : Label
        /** The time of day the offer ends at. */
        data class UntilTime(val time: LocalTime) : Label
        /** Counting down to the end. */
        data class Remaining(val hours: Int, val minutes: Int) : Label
    }

    /** From this many hours before the end the slide counts down instead. */
    const val WINDOW_HOURS = 24L

    /**
     * The earliest end still ahead of now among the item's and the offer's
     * validUntil and the schedule's end, as a label; null when none is ahead.
     */
    fun label(item: PlaylistItem, offer: ShowcaseItem?, now: ZonedDateTime): Label? {
        val zone = now.zone
        val nowInstant = now.toInstant()
        val dated = listOfNotNull(
            ContentValidity.parseInstant(item.validUntil, zone, endOfDay = true),
            ContentValidity.parseInstant(offer?.validUntil, zone, endOfDay = true),
        ).filter { it > nowInstant }
        // The schedule's end counts only while it is still ahead of now.
        val timed = scheduleEnd(item.schedule, now)?.toInstant()?.takeIf { it > nowInstant }

        // The earliest end wins. For example, a validUntil tomorrow and a schedule ending at 18:00
        // today give 18:00 today.
        val end = (dated + listOfNotNull(timed)).minOrNull() ?: return null

        // The schedule's end while the schedule isn't running only names its time of day.
        val running = ContentValidity.scheduleMatches(item.schedule, now)
        if (end == timed && !running) return Label.UntilTime(end.atZone(zone).toLocalTime())

        // Ends within WINDOW_HOURS count down, and later ones name a date.
        return remaining(end, nowInstant) ?: Label.UntilDate(lastDay(end, zone))
    }

    /**
     * Today's end at the schedule's `to`, or tomorrow's for a window across
     * midnight that has already begun; null without a valid `to`.
     */
    fun scheduleEnd(schedule: Schedule?, now: ZonedDateTime): ZonedDateTime? {
        // A blank or unparsable `to` means there is no schedule end.
        val to = schedule?.to?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() } ?: return null
        val from = schedule?.from?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() }
        val endsToday = now.toLocalDate().atTime(to).atZone(now.zone)
        // A window across midnight ends tomorrow morning once we're past it today.
        if (from != null && to < from && now.toLocalTime() >= from) return endsToday.plusDays(1)
        return endsToday
    }

    private fun remaining(end: Instant, now: Instant): Label.Remaining? {
        val span = Duration.between(now, end)
        // Returns null unless the end is more than zero and at most 24 hours away, so exactly 24
        // hours still counts down.
        if (span.isNegative || span.isZero || span > Duration.ofHours(WINDOW_HOURS)) return null
        // Rounded up: "2 min left" while there are still some is better than 0.
        val minutes = (span.seconds + 59) / 60
        return Label.Remaining((minutes / 60).toInt(), (minutes % 60).toInt())
    }

    /** An end recorded at midnight names the last day it applies to. */
    private fun lastDay(end: Instant, zone: ZoneId): LocalDate {
        val whenEnds = end.atZone(zone)
        // An end at 00:00 names the previous day.
        return if (whenEnds.toLocalTime() == LocalTime.MIDNIGHT) whenEnds.toLocalDate().minusDays(1)
        else whenEnds.toLocalDate()
    }
}
