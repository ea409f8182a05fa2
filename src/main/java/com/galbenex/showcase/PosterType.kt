package com.galbenex.showcase

/**
 * Layout choices and type sizes for the splash poster.
 */
object PosterType {
    const val FALLBACK = "full"

    /** The known layouts. A layout we do not know draws as `full`. */
    val LAYOUTS = listOf("full", "centred", "card", "left", "right", "band-bottom", "badge-corner")

    /** The authored layout, normalised: anything we do not recognise is `full`. */
    fun layout(id: String?): String = if (id != null && id in LAYOUTS) id else FALLBACK

    /** How much of the frame the picture keeps for each layout. */
    fun pictureShare(layout: String, portrait: Boolean): Float = when (layout) {
        "left", "right" -> if (portrait) 0.55f else 0.58f  // the panel takes the rest
        "band-bottom" -> if (portrait) 0.64f else 0.52f    // the band takes the rest
        else -> 1f
    }

    /** Size step from the headline's length in code points: 1 up to 16, 2 up to 32, else 3. */
    fun headlineStep(headline: String): Int {
        // The headline is trimmed, and a surrogate pair counts as one character.
        val n = headline.trim().codePointCount(0, headline.trim().length)
        return when {
            n <= 16 -> 1
            n <= 32 -> 2
            else -> 3
        }
    }

    /**
     * Narrow applies only in landscape; portrait ignores the side panel and card width.
     */
    fun narrow(layout: String, portrait: Boolean): Boolean =
        !portrait && (layout == "left" || layout == "right" || layout == "card")

    /**
     * In portrait a band-bottom layout sizes its text like full, though pictureShare still gives
     * the band its share.
     */
    fun band(layout: String, portrait: Boolean): Boolean =
        !portrait && layout == "band-bottom"

    /** Headline size in sp for a size step, orientation and layout. */
    fun headlineSp(step: Int, portrait: Boolean, layout: String = FALLBACK): Int = when (step) {
        1 -> if (!portrait) {
            // For example, step 1 in landscape is 96 for full, 80 for band-bottom and 72 for a
            // narrow layout.
            if (band(layout, false)) 80 else if (!narrow(layout, false)) 96 else 72
        } else 72
        2 -> if (portrait) 58 else if (band(layout, false)) 54 else if (narrow(layout, false)) 56 else 72
        else -> if (portrait) 46 else if (band(layout, false) || narrow(layout, false)) 44 else 54
    }

    /** Size in sp of the secondary line: larger on a wide landscape frame. */
    fun lineSp(portrait: Boolean, layout: String = FALLBACK): Int =
        if (!portrait && !narrow(layout, false)) 34 else 28

    /** Max headline lines; a landscape band allows two. */
    fun headlineLines(layout: String, portrait: Boolean): Int = if (band(layout, portrait)) 2 else 3

    /**
     * A band gives one secondary line, a narrow layout three, and the rest two.
     */
    fun lineLines(layout: String, portrait: Boolean): Int =
        if (band(layout, portrait)) 1 else if (narrow(layout, portrait)) 3 else 2

    /** Whether the layout puts its text on a panel beside or below the picture. */
    fun hasPanel(layout: String): Boolean = layout == "left" || layout == "right" || layout == "band-bottom"
}
