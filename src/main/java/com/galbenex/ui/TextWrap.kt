package com.galbenex.ui

/**
 * Wrap-break shield for full-screen text: glues phone numbers, time ranges, number–unit pairs,
 * abbreviations and one-letter words to their neighbours so a line break never splits them.
 *
 * U+2011 keeps a hyphenated piece whole; nbsp glues the pieces together.
 */
object TextWrap {
    private const val NBSP = "\u00a0"
    private const val NB_HYPHEN = "\u2011"

    private val PHONE = Regex("""(?:\+\s?)?\(?\d[\d ()\-]{5,}\d""")
    private val UNIT = Regex(
        """(\d) (€|\$|£|лв\.?|EUR|BGN|USD|%|°C|°F|°|мин\.?|min|ч\.?|h|km/h|км/ч|м/с|m/s|мили/ч|mph|""" +
            """mm|мм|cm|см|m|м|km|км|kg|кг|g|г|ml|мл|l|л|hPa|хПа|\u00b5g/m³)(?=${'$'}|[\s.,;:!?)/·])""",
    )

    // Keeps both sides of a time range and its dash together.
    private val TIME_RANGE = Regex("""(\d{1,2}[:.]\d{2}) ?([-–—]) ?(\d{1,2}[:.]\d{2})""")
    /**
     * Only these one-letter words, after a start, space, bracket or opening quote, are glued to
     * the next word.
     */
    private val ONE_LETTER = Regex("""(^|[\s\u00a0\(„"])([вВсСиИкКоОуУаА]) """)
    private val ABBREVIATION = Regex("""(^|[\s\(])(гр\.|ул\.|бул\.|пл\.|кв\.|ж\.к\.|с\.|No\.|№) """)

    fun keep(text: String): String {
        if (text.isEmpty()) return text
        var s = PHONE.replace(text) { m ->
            if (m.value.count { it.isDigit() } < 7) { m.value } else {
                m.value.replace(" ", NBSP).replace("-", NB_HYPHEN)
            }
        }
        s = TIME_RANGE.replace(s) { m ->
            m.groupValues[1] + NBSP + m.groupValues[2] + NBSP + m.groupValues[3]
        }
        // The lookahead requires the unit to end the word, so "5 mm" is glued but "5 mmHg" is not.
        s = UNIT.replace(s) { m -> m.groupValues[1] + NBSP + m.groupValues[2] }
        s = ABBREVIATION.replace(s) { m -> m.groupValues[1] + m.groupValues[2] + NBSP }
        // Two passes: a match consumes the separator before a following one-letter word,
        // so back-to-back one-letter words need a second pass.
        repeat(2) { s = ONE_LETTER.replace(s) { m -> m.groupValues[1] + m.groupValues[2] + NBSP } }
        return s
    }
}
