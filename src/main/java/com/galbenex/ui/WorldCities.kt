package com.galbenex.ui

/**
 * Bulgarian names for major cities, keyed by the city's timezone.
 *
 * A name is only translated while it still matches the English one; any
 * other name is returned as it was typed.
 */
object WorldCities {
    /**
     * Each value pairs the English name with its Bulgarian one. The key is the zone, so a known
     * name typed under another zone stays untranslated. Asia/Kolkata maps to Delhi.
     */
    private val BY_ZONE = mapOf(
        "Europe/London" to ("London" to "Лондон"),
        "Europe/Paris" to ("Paris" to "Париж"),
        "Europe/Berlin" to ("Berlin" to "Берлин"),
        "Europe/Madrid" to ("Madrid" to "Мадрид"),
        "Europe/Rome" to ("Rome" to "Рим"),
        "Europe/Vienna" to ("Vienna" to "Виена"),
        "Europe/Athens" to ("Athens" to "Атина"),
        "Europe/Istanbul" to ("Istanbul" to "Истанбул"),
        "Europe/Bucharest" to ("Bucharest" to "Букурещ"),
        "Europe/Belgrade" to ("Belgrade" to "Белград"),
        "Europe/Moscow" to ("Moscow" to "Москва"),
        "Europe/Sofia" to ("Sofia" to "София"),
        "Europe/Amsterdam" to ("Amsterdam" to "Амстердам"),
        "Europe/Zurich" to ("Zurich" to "Цюрих"),
        "America/New_York" to ("New York" to "Ню Йорк"),
        "America/Chicago" to ("Chicago" to "Чикаго"),
        "America/Los_Angeles" to ("Los Angeles" to "Лос Анджелис"),
        "America/Toronto" to ("Toronto" to "Торонто"),
        "America/Sao_Paulo" to ("Sao Paulo" to "Сао Пауло"),
        "Asia/Dubai" to ("Dubai" to "Дубай"),
        "Asia/Tokyo" to ("Tokyo" to "Токио"),
        "Asia/Shanghai" to ("Shanghai" to "Шанхай"),
        "Asia/Hong_Kong" to ("Hong Kong" to "Хонконг"),
        "Asia/Singapore" to ("Singapore" to "Сингапур"),
        "Asia/Bangkok" to ("Bangkok" to "Банкок"),
        "Asia/Kolkata" to ("Delhi" to "Делхи"),
        "Australia/Sydney" to ("Sydney" to "Сидни"),
    )

    /**
     * The city to print. If [lang] is "bg" and [typed] is still the English
     * name known for [timezone], the Bulgarian name is returned. Anything
     * else is returned trimmed, as typed.
     */
    fun name(typed: String, timezone: String, lang: String): String {
        // Trimming first lets " London " still match the English name.
        val city = typed.trim()
        if (lang != "bg") return city
        val (english, bulgarian) = BY_ZONE[timezone] ?: return city
        // Case is ignored, so "sofia" under Europe/Sofia becomes "София", while "Sofia City" is
        // kept as typed.
        return if (city.equals(english, ignoreCase = true)) bulgarian else city
    }
}
