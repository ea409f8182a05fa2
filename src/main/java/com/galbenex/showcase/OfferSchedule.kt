package com.galbenex.showcase

/**
 * Turns an offer's schedule rows (name, time) into the few lines a slide
 * shows, grouping consecutive names that share a time.
 */
object OfferSchedule {

    /** Most lines returned. */
    const val MAX_LINES = 3

    /**
     * Schedule rows -> display lines, in row order. The first row and rows
     * with neither name nor time are skipped; consecutive names with the same
     * time join on one line followed by that time.
     */
    fun lines(rows: List<Pair<String, String>>): List<String> {
        val lines = mutableListOf<String>()
        val entries = mutableListOf<String>()
        var group: String? = null

        fun flush() {
            if (entries.isNotEmpty()) lines += entries.joinToString(", ") +
                (group?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: "")
            entries.clear()
        }

        for ((menu, time) in rows.drop(1)) {
            val entry = menu.trim()
            val range = time.trim()
            if (entry.isEmpty() && range.isEmpty()) continue

            // Rows (A,12:00), (B,12:00), (C,13:00) give "A, B · 12:00" and "C · 13:00".
            if (range != group) {
                flush()
                group = range
            }
            when {
                entry.isNotEmpty() -> entries += entry
                // A time without a name stands on its own line.
                entries.isEmpty() -> lines += range
            }
        }
        // The last group has no later time change to close it.
        flush()
        // The cap applies after grouping, so later groups are dropped.
        return lines.take(MAX_LINES)
    }
}
