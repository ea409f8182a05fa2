package com.galbenex.showcase

import com.galbenex.model.Price
import java.util.Locale

/**
 * Formats a [Price] for display in a given language.
 */
object PriceFormat {
    /** No-break space between a leading currency symbol and the number. */
    private const val NBSP = "\u00A0"

    private val SYMBOLS = mapOf("EUR" to "€", "USD" to "$", "GBP" to "£", "BGN" to "лв.", "CHF" to "CHF")
    private val SIGN_FIRST = setOf("EUR", "USD", "GBP")

    /** The printed price: its text if any, else the formatted amount. Null when it has neither. */
    fun format(price: Price?, lang: String): String? {
        if (price == null) return null
        // A non-blank text wins over the amount.
        if (!price.text.isNullOrBlank()) return price.text
        val amount = price.amount ?: return null
        return money(amount, price.currency, lang)
    }

    /**
     * The struck-through former price: only for an amount-only price whose [Price.was] is
     * higher than its amount; null otherwise.
     */
    fun was(price: Price?, lang: String): String? {
        if (price == null) return null
        if (!price.text.isNullOrBlank()) return null // prose is never a sale
        val amount = price.amount ?: return null
        val was = price.was ?: return null
        // A former price equal to or below the current one is not shown.
        if (was <= amount) return null
        return money(was, price.currency, lang)
    }

    /** A currency with no symbol is its own ISO code, so the line still says what it costs. */
    fun money(amount: Double, currency: String?, lang: String): String {
        val whole = amount % 1.0 == 0.0
        // Locale.US keeps '.' as the decimal point, which group splits on. A whole amount prints
        // no decimals, so 12.0 gives "12" and 12.5 gives "12.50".
        val number = group(if (whole) "%.0f".format(Locale.US, amount) else "%.2f".format(Locale.US, amount), lang)
        if (currency == null) return number
        val code = currency.trim().uppercase()
        if (code.isEmpty()) return number
        // For example, an unlisted code such as PLN prints as "15 PLN".
        val symbol = SYMBOLS[code] ?: code
        // A leading symbol is held to its number; a trailing one follows a plain space.
        return if (code in SIGN_FIRST) "$symbol$NBSP$number" else "$number $symbol"
    }

    /** 12000.50 -> 12,000.50 / 12 000,50 (bg groups only from five digits). */
    internal fun group(fixed: String, lang: String): String {
        // The sign is set aside so it does not count as a digit when grouping.
        val neg = fixed.startsWith("-")
        val body = fixed.removePrefix("-")
        val dot = body.indexOf('.')
        val whole = if (dot < 0) body else body.substring(0, dot)
        val dec = if (dot < 0) "" else body.substring(dot + 1)
        val groupBy = if (lang == "bg") 5 else 4 // English groups at four digits
        val intl = if (lang == "bg") "\u00A0" else ","
        val grouped =
            if (whole.length >= groupBy) whole.reversed().chunked(3).joinToString(intl).reversed() else whole
        return (if (neg) "-" else "") + grouped + if (dec.isEmpty()) "" else (if (lang == "bg") "," else ".") + dec
    }
}
