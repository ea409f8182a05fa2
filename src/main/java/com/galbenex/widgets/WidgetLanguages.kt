package com.galbenex.widgets

/**
 * Bir widget kendi dil allowlist'ini taşıyabilir; allowlist yoksa her dilde gösterilir.
 */
object WidgetLanguages {
    /** allowlist YOK → uyar; VAR → izinli dillerden en az biri allowlist'te olmalı. */
    fun fits(own: List<String>?, allowed: List<String>): Boolean {
        if (own == null || own.isEmpty()) return true
        // An empty allowed list with a non-empty own list → false.
        return own.any { it in allowed }
    }

    /** allowlist YOK → ekran dili; VAR → allowlist'teki ilk ekran dili, o da yoksa allowlist'in ilk öğesi. */
    fun shown(screen: List<String>, own: List<String>?): List<String> {
        if (own == null || own.isEmpty()) return screen
        val s = screen.firstOrNull { it in own }
        // E.g. screen [de, en], own [en, fr] → [en]; screen [de] → [en].
        return listOf(s ?: own.first())
    }
}
