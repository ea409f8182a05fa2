package com.galbenex.ui

/**
 * Pure layout decisions for the bottom fact bar, kept free of Compose.
 */
object TickerLayout {

    /** Shortest time a page stays up. */
    const val MIN_PAGE_MS = 5_000L

    /** Longest time a page stays up. */
    const val MAX_PAGE_MS = 12_000L

    /** Smallest shrink a wrapping card accepts before it goes to two lines. */
    const val MIN_ONE_LINE_SCALE = 0.85f

    /** Scale used for text laid out on two lines. */
    const val TWO_LINE_SCALE = 0.8181818f

    /**
     * 60 ms per character plus 1.4 s, clamped. For example, 40 chars gives 3,800, raised to 5,000;
     * 100 gives 7,400; 200 gives 13,400, cut to 12,000.
     */
    fun pageMillis(chars: Int): Long =
        (chars * 60L + 1_400L).coerceIn(MIN_PAGE_MS, MAX_PAGE_MS)

    /**
     * Groups item indices into pages: items go on one page while they fit in
     * [available] with [spacing] between them; a full-row item takes the whole width.
     */
    fun pages(widths: List<Float>, fullRow: List<Boolean>, available: Float, spacing: Float): List<List<Int>> {
        // fullRow must be at least as long as widths. Empty widths yields no pages.
        val result = mutableListOf<List<Int>>()
        var current = mutableListOf<Int>()
        var used = 0f
        widths.forEachIndexed { i, own ->
            val w = if (fullRow[i]) available else own
            // The first item of a page is always placed, even when wider than available, so an
            // oversize item gets a page to itself.
            if (current.isNotEmpty() && used + spacing + w > available) {
                result += current
                current = mutableListOf()
                used = 0f
            }
            // Spacing counts only between items. With available 100 and spacing 10, widths 40, 40,
            // 30 give pages [0, 1] and [2].
            used = if (current.isEmpty()) w else used + spacing + w
            current += i
        }
        if (current.isNotEmpty()) result += current
        return result
    }

    /**
     * One card's text fitted to its slot, see [fit].
     */
    data class Piece(val text: String, val scale: Float = 1f, val lines: Int = 1)

    /**
     * Fits one card into [room]: text that fits is returned as-is; a card that may
     * not wrap shrinks (down to half size); a wrapping card shrinks no further than
     * [MIN_ONE_LINE_SCALE], then uses two lines (`fitsTwoLines` asks the renderer),
     * and past that is split into several two-line pieces from [plain].
     */
    fun fit(
        text: String,
        room: Float,
        wrap: Boolean,
        width: (String) -> Float,
        fitsTwoLines: (String) -> Boolean,
        plain: String = text,
    ): List<Piece> {
        fun chars(words: List<String>) = words.sumOf { it.length + 1 }
        val fullWidth = width(text)
        /**
         * A zero or negative room returns the text unscaled instead of dividing into a useless
         * scale.
         */
        if (fullWidth <= room || room <= 0f) return listOf(Piece(text))
        /**
         * The scale never drops below half, so very long text can still overflow.
         */
        if (!wrap) return listOf(Piece(text, (room / fullWidth).coerceIn(0.5f, 1f)))
        // One line when only a slight shrink is needed, else two lines; past both,
        // greedy word wrap, then the last two pieces rebalanced.
        if (room / fullWidth >= MIN_ONE_LINE_SCALE) return listOf(Piece(text, room / fullWidth))
        if (fitsTwoLines(text)) return listOf(Piece(text, TWO_LINE_SCALE, lines = 2))
        val chunks = ArrayList<MutableList<String>>()
        var pending = plain.trim().split(Regex("\\s+"))
        while (pending.isNotEmpty()) {
            // Take the whole remainder if it fits two lines, else grow word by word.
            var take = if (fitsTwoLines(pending.joinToString(" "))) pending.size else 1
            // The ellipsis is measured too, because every piece but the last gets one. Take starts
            // at 1, so each piece holds at least one word and the loop always ends.
            while (take < pending.size && fitsTwoLines(pending.take(take + 1).joinToString(" ") + MORE)) take++
            chunks += pending.take(take).toMutableList(); pending = pending.drop(take)
        }
        if (chunks.size > 1) {
            val tail = chunks[chunks.size - 2]; val last = chunks[chunks.size - 1]
            // Move words to the last piece while it holds under a third of the
            // previous one's characters and the result still fits two lines.
            while (tail.size > 1 && chars(last) * 3 < chars(tail) && fitsTwoLines((listOf(tail.last()) + last).joinToString(" "))) {
                last.add(0, tail.removeAt(tail.size - 1))
            }
        }
        return chunks.mapIndexed { i, words ->
            val s = words.joinToString(" ")
            if (i == chunks.size - 1) {
                // The last piece has no ellipsis and stays at full size on one line when it fits.
                if (width(s) <= room) Piece(s) else Piece(s, TWO_LINE_SCALE, 2)
            } else {
                // A leading piece ends with the ellipsis unless it already ends a
                // sentence.
                val head = s.trimEnd(',', ';', ':', '-', '–')
                val complete = head.endsWith('.') || head.endsWith('!') || head.endsWith('?')
                // "Doors open at 7," becomes "Doors open at 7…", while "Sold out." is kept as is.
                Piece(if (complete) head else head + MORE, TWO_LINE_SCALE, 2)
            }
        }
    }

    private const val MORE = "…"
}
