package com.galbenex.widgets

/**
 * Name days, feasts and holidays keyed by language, with Bulgarian as the fallback.
 */
data class NameDayPayload(
    val names: Map<String, List<String>>,
    val feast: Map<String, String>,
    val holiday: Map<String, String>,
) {
    /**
     * An empty list for the language also falls back to Bulgarian.
     */
    fun namesIn(lang: String): List<String> = names[lang].orEmpty().ifEmpty { names["bg"].orEmpty() }

    /** Feast in the given language, falling back to Bulgarian; null when blank or missing. */
    fun feastIn(lang: String): String? = (feast[lang] ?: feast["bg"])?.takeIf { it.isNotBlank() }

    /**
     * A blank entry for the language gives null rather than falling back to Bulgarian.
     */
    fun holidayIn(lang: String): String? = (holiday[lang] ?: holiday["bg"])?.takeIf { it.isNotBlank() }
}
