/*
 * Translates menu tags between English and Bulgarian labels; a tag in either language resolves to
 * its pair after normalization.
 */
package com.galbenex.showcase

internal object TagLabels {
    private val PAIRS = listOf(
        "vegan" to "веган",
        "vegetarian" to "вегетарианско",
        "gluten-free" to "без глутен",
        "lactose-free" to "без лактоза",
        "dairy-free" to "без млечни продукти",
        "sugar-free" to "без захар",
        "spicy" to "люто",
        "organic" to "био",
        "local" to "местно",
        "kids" to "детско",
        "new" to "ново",
        "halal" to "халал",
    )

    // Each pair is reachable by the normalized key of either of its labels.
    private val BY_KEY: Map<String, Pair<String, String>> = PAIRS.flatMap { p ->
        listOf(key(p.first) to p, key(p.second) to p)
    }.toMap()

    /**
     * Case, outer spaces, inner spaces and underscores are folded, so " Gluten_Free " keys as
     * gluten-free.
     */
    private fun key(s: String): String = s.trim().lowercase().replace(' ', '-').replace('_', '-')

    fun label(tag: String, lang: String): String {
        // Unknown tags return trimmed; any lang but "bg" gets English.
        val pair = BY_KEY[key(tag)] ?: return tag.trim()
        return if (lang == "bg") pair.second else pair.first
    }
}
