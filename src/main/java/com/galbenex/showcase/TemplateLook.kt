package com.galbenex.showcase

// Fixed drawing params for templates.
internal object TemplateLook {
    const val EVENTS_LEAD_MAX_PORTRAIT = 200
    const val EVENTS_LEAD_MAX_LANDSCAPE = 300
    const val EVENTS_LEAD_GAP_LANDSCAPE = 28
    const val BADGE_PADDING = 18

    // The badge's text size and box width bounds for a label, chosen by its
    // code-point count: shorter text gets a bigger font. `fixed` is a fixed
    // box width for long text (null otherwise).
    fun badgeStep(text: String, portrait: Boolean): BadgeStep {
        // Code points, so an emoji counts as one. "gluten-free" has 11, giving portrait font 22
        // and fixed width 160. Lengths 7-10 get the middle font, 6 or fewer the largest.
        val n = text.codePointCount(0, text.length)
        val min = if (portrait) 120 else 132
        val max = if (portrait) 220 else 240
        return when {
            n > 10 -> BadgeStep(if (portrait) 22 else 24, min, max, if (portrait) 160 else 176)
            n > 6 -> BadgeStep(if (portrait) 26 else 28, min, max, null)
            else -> BadgeStep(if (portrait) 32 else 36, min, max, null)
        }
    }

    data class BadgeStep(val font: Int, val min: Int, val max: Int, val fixed: Int?)
}
