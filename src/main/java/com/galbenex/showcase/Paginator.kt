package com.galbenex.showcase

import com.galbenex.model.LocalizedText
import com.galbenex.model.ShowcaseItem
import com.galbenex.model.ShowcaseSection
import com.galbenex.model.ShowcaseTemplate
import com.galbenex.ui.TextMarks

/**
 * Splits template sections into pages, estimating each row's height as a unit cost from
 * its content (string lengths only).
 *
 * QR cards ride in the section flow: they flush the current page and get a full page of
 * their own in place, exactly where they appeared in the content.
 */
object Paginator {

    /** The design canvas height; a taller canvas is treated as portrait. */
    const val DESIGN_HEIGHT = 540

    /** Portrait canvas height taken by the chrome around the row column. */
    const val PORTRAIT_CHROME = 392

    /** Landscape px reserved below the rows for the ticker and for the footer. */
    const val LANDSCAPE_TICKER = 80
    const val LANDSCAPE_FOOTER = 42

    /** Unit-cost increments (in "price-line" units) for the varying parts of a row. */
    private const val DESCRIPTION_COST = 0.6
    private const val LANDSCAPE_NAME_WRAP_COST = 0.75
    private const val PORTRAIT_NAME_WRAP_COST = 0.7
    private const val PORTRAIT_DESCRIPTION_WRAP_COST = 0.55
    private const val PORTRAIT_CAPTION_COST = 0.5
    private const val PORTRAIT_CAPTION_WRAP_COST = 0.45
    private const val PORTRAIT_RULE_COST = 0.3

    /** A section header costs a little vertical space of its own. */
    const val HEADER_COST = 1.2

    // Character budgets before a label wraps onto a second line, per orientation.
    private const val LANDSCAPE_NAME_CHARS_BOTH = 28   // price + meta competing for width
    private const val LANDSCAPE_NAME_CHARS_ONE = 34    // price OR meta
    private const val LANDSCAPE_NAME_CHARS_FREE = 52   // full width
    private const val LANDSCAPE_BADGE_CHARS = 6
    private const val PORTRAIT_NAME_CHARS = 24         // price, date or trailing meta beside it
    private const val PORTRAIT_NAME_CHARS_FREE = 30    // row to itself
    private const val PORTRAIT_DESCRIPTION_CHARS = 34
    private const val PORTRAIT_BADGE_CHARS = 8
    private const val PORTRAIT_CAPTION_CHARS = 48      // longest meta caption + tags

    /** How long a meta may be and still trail the name on the right edge in portrait. */
    const val PORTRAIT_TRAIL_CHARS = 14

    /** Approximate portrait row height in px. */
    private const val ROW_UNIT_HEIGHT = 47.0

    /** Px the landscape rows must leave free below them for the ticker and the footer. */
    fun landscapeReserve(tickerOn: Boolean, hasFooter: Boolean): Int =
        (if (tickerOn) LANDSCAPE_TICKER else 0) + (if (hasFooter) LANDSCAPE_FOOTER else 0)

    fun spec(template: ShowcaseTemplate): TemplateSpec = when (template) {
        ShowcaseTemplate.PRICE_LIST, ShowcaseTemplate.MENU, ShowcaseTemplate.EVENTS ->
            TemplateSpec(LayoutKind.LIST, 7.0)
        ShowcaseTemplate.HOURS_SERVICES -> TemplateSpec(LayoutKind.LIST, 8.0)
        ShowcaseTemplate.PACKAGES -> TemplateSpec(LayoutKind.CARDS, 3.0)
        // Text-led templates never paginate.
        ShowcaseTemplate.SPECIAL, ShowcaseTemplate.NOTICE, ShowcaseTemplate.PROMO_QR ->
            TemplateSpec(LayoutKind.HERO, Double.MAX_VALUE)
        ShowcaseTemplate.GALLERY -> TemplateSpec(LayoutKind.GALLERY, 1.0)
    }

    /**
     * Row capacity of a list template. At or below [DESIGN_HEIGHT] (landscape) it is the
     * template's base capacity less the rows that [landscapeReserve] px take, floored at 2.
     * Above it (portrait) it is as many rows as the canvas gives after the chrome, floored at 3.
     */
    fun listCapacity(template: ShowcaseTemplate, canvasHeight: Int, landscapeReserve: Int = 0): Double {
        val base = spec(template).capacity
        if (canvasHeight <= DESIGN_HEIGHT) {
            // For example, ticker plus footer reserve 122 px, about 2.6 rows, so a base of 7.0
            // becomes about 4.4.
            return (base - landscapeReserve / ROW_UNIT_HEIGHT).coerceAtLeast(2.0)
        }
        // For example, a 960 px canvas gives (960 - 392) / 47, about 12.1 rows.
        return ((canvasHeight - PORTRAIT_CHROME) / ROW_UNIT_HEIGHT).coerceAtLeast(3.0)
    }

    /**
     * Filled when either language has non-blank text.
     */
    private fun filled(t: LocalizedText?) = t != null && (t.bg.isNotBlank() || t.en.isNotBlank())

    private fun longest(t: LocalizedText?): Int {
        if (t == null) return 0
        // The rendered text has its formatting marks stripped, so their punctuation must
        // not count toward the width that decides when a row wraps (see [TextMarks.strip]).
        return maxOf(TextMarks.strip(t.bg.trim()).length, TextMarks.strip(t.en.trim()).length)
    }

    private fun hasPrice(item: ShowcaseItem): Boolean =
        item.price?.let { it.amount != null || !it.text.isNullOrBlank() } == true

    /**
     * Whether a row's meta trails the name on the right edge: never for events, never beside
     * a price, and only when the meta is short.
     */
    fun trailsMeta(template: ShowcaseTemplate, item: ShowcaseItem): Boolean {
        // This must match the renderer, or the portrait cost diverges from the drawn row.
        if (template == ShowcaseTemplate.EVENTS) return false
        if (hasPrice(item)) return false
        return filled(item.meta) && longest(item.meta) <= PORTRAIT_TRAIL_CHARS
    }

    /** Unit cost of one item for [template] -- mirrors the renderer's row growth. */
    fun itemCost(template: ShowcaseTemplate, item: ShowcaseItem, portrait: Boolean): Double {
        val layout = spec(template).kind
        // A cost of 1 makes the capacity a plain item count: 3 packages or 1 gallery item per
        // page.
        if (layout != LayoutKind.LIST) return 1.0 // non-list items are even-sized

        var cost = 1.0
        if (filled(item.description)) cost += DESCRIPTION_COST

        if (!portrait) {
            // Landscape: name + leader + price on ONE line; only a long name (or a badge) wraps.
            val trails = hasPrice(item)
            // An event's meta does not compete with the name for width here.
            val meta = filled(item.meta) && template != ShowcaseTemplate.EVENTS
            val nameChars = when {
                trails && meta -> LANDSCAPE_NAME_CHARS_BOTH
                trails || meta -> LANDSCAPE_NAME_CHARS_ONE
                else -> LANDSCAPE_NAME_CHARS_FREE
            }
            val budget = nameChars - if (filled(item.badge)) LANDSCAPE_BADGE_CHARS else 0
            // For example, with a price, a meta and a badge, names longer than 28 - 6 = 22
            // characters add a wrap.
            if (longest(item.name) > budget) cost += LANDSCAPE_NAME_WRAP_COST
        } else {
            // Portrait: the name shares its line with a price, a date or a trailing meta;
            // any other meta, and the tags, take a caption line of their own.
            val event = template == ShowcaseTemplate.EVENTS
            val price = hasPrice(item)
            val trails = trailsMeta(template, item)
            val metaOnOwn = filled(item.meta) && !event && !trails
            val nameBudget = if (price || event || trails) PORTRAIT_NAME_CHARS else PORTRAIT_NAME_CHARS_FREE
            val shrink = if (filled(item.badge)) PORTRAIT_BADGE_CHARS else 0
            // For example, a priced item with a badge has a name budget of 24 - 8 = 16. With a
            // 30-character name and a description, the cost is 1 + 0.6 + 0.7 = 2.3.
            if (longest(item.name) > nameBudget - shrink) cost += PORTRAIT_NAME_WRAP_COST
            if (longest(item.description) > PORTRAIT_DESCRIPTION_CHARS) cost += PORTRAIT_DESCRIPTION_WRAP_COST
            if (metaOnOwn || item.tags.isNotEmpty()) cost += PORTRAIT_CAPTION_COST
            val captionLen = (if (metaOnOwn) longest(item.meta) else 0) +
                item.tags.fold(0) { a, t -> a + t.length + 3 }
            if (captionLen > PORTRAIT_CAPTION_CHARS) cost += PORTRAIT_CAPTION_WRAP_COST
            if (template == ShowcaseTemplate.HOURS_SERVICES) cost += PORTRAIT_RULE_COST
        }
        return cost
    }

    /**
     * Splits [sections] into pages.
     *
     * @param canvasHeight the rendering canvas's height in px. Above [DESIGN_HEIGHT] means
     *   PORTRAIT: capacity is computed from the row height minus the column chrome.
     *   At or below it, the landscape capacity applies.
     * @param landscapeReserve px of height the landscape capacity must leave below the rows
     *   for the footer and the ticker (see [listCapacity]).
     */
    fun paginate(
        template: ShowcaseTemplate,
        sections: List<ShowcaseSection>,
        itemsPerPage: Int? = null,
        canvasHeight: Int = DESIGN_HEIGHT,
        landscapeReserve: Int = 0,
    ): List<Page> {
        val spec = spec(template)
        val pages = mutableListOf<Page>()

        if (spec.kind == LayoutKind.HERO) {
            // Hero templates show every item on a single page.
            return listOf(Page(sections.flatMap { s -> s.items.map { PageRow.Entry(it) } }))
        }

        // A positive per-page setting overrides the cost model: every row then costs 1 and
        // headers cost nothing.
        val perPage = if (itemsPerPage != null && itemsPerPage > 0) itemsPerPage else null
        // Exactly 540 px still counts as landscape.
        val portrait = canvasHeight > DESIGN_HEIGHT
        val capacity = when {
            perPage != null -> perPage.toDouble()
            spec.kind == LayoutKind.LIST -> listCapacity(template, canvasHeight, landscapeReserve)
            else -> spec.capacity
        }
        val lists = spec.kind == LayoutKind.LIST
        val headerCost = if (perPage != null) 0.0 else HEADER_COST

        var current = mutableListOf<PageRow>()
        var used = 0.0

        fun flush() {
            if (current.isNotEmpty()) pages += Page(current)
            current = mutableListOf()
            used = 0.0
        }

        for (section in sections) {
            // Only list layouts show headers, and only when either language of the title is
            // non-blank.
            val title = section.title.takeIf { lists && filled(it) }
            var headerEmitted = false
            for (item in section.items) {
                val cost = if (perPage != null) 1.0 else itemCost(template, item, portrait)
                // The header's cost counts with the section's first row on a page, so a header is
                // never left alone at the foot of a page.
                val needed = cost + if (title != null && !headerEmitted) headerCost else 0.0
                // The isNotEmpty check lets a row costlier than the whole capacity still land
                // alone on a page instead of forcing an empty one. The 1e-9 slack stops summed
                // fractional costs that equal the capacity from reading as over it.
                if (current.isNotEmpty() && used + needed > capacity + 1e-9) {
                    flush()
                    // A section that runs onto a new page repeats its header there.
                    headerEmitted = false
                }
                if (title != null && !headerEmitted) {
                    current += PageRow.Header(title)
                    used += headerCost
                    headerEmitted = true
                }
                current += PageRow.Entry(item)
                used += cost
            }
            // A QR card in the flow: own page, sitting where it sat in the content.
            val qr = section.qr
            // A QR with a blank url is dropped. Otherwise it follows its section's rows, and the
            // next section starts on a fresh page.
            if (qr != null && qr.url.isNotBlank()) {
                flush()
                pages += Page(listOf(PageRow.Qr(qr, section.title)))
            }
        }
        flush()
        // Empty input still yields one empty page, so callers always have at least one page.
        return pages.ifEmpty { listOf(Page(emptyList())) }
    }

    /**
     * Total duration of a paged template: each page's seconds (clamped to 3..60) times the
     * page count. A single-page template keeps [baseSeconds].
     */
    fun durationSeconds(baseSeconds: Int, pageCount: Int, pageSeconds: Int): Int =
        if (pageCount <= 1) baseSeconds else pageSeconds.coerceIn(3, 60) * pageCount
}
