/*
 * Turns loosely typed widget JSON objects into payload objects, with one function per widget kind,
 * each returning null when its required fields are absent, blank or of the wrong shape. They share
 * the text helper and keep no state, so they can be called in any order. fx also reorders currency
 * rates, and nameDay picks out the entry for a given day.
 */
package com.galbenex.widgets

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Validated, display-ready payloads decoded from widget JSON data. A field of the wrong JSON shape
 * counts as missing, so a malformed payload gives null rather than throwing inside composition.
 */
object WidgetPayloads {
    /**
     * Arrays and objects give null here, as does a JSON null through contentOrNull.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    fun onThisDay(d: JsonObject?): OnThisDayPayload? {
        val text = d?.text("text")?.takeIf { it.isNotBlank() } ?: return null
        // Year is optional: a missing or non-integer year becomes null while the text is still
        // kept.
        return OnThisDayPayload(text, (d["year"] as? JsonPrimitive)?.intOrNull)
    }

    fun trivia(d: JsonObject?): TriviaPayload? {
        d ?: return null
        val question = d.text("question")?.takeIf { it.isNotBlank() } ?: return null
        val answer = d.text("answer")?.takeIf { it.isNotBlank() } ?: return null
        // Unlike question and answer, a blank or missing category only leaves it null.
        val category = d.text("category")?.takeIf { it.isNotBlank() }
        return TriviaPayload(question, answer, category)
    }

    fun quote(d: JsonObject?): QuotePayload? {
        d ?: return null
        val text = d.text("text")?.takeIf { it.isNotBlank() } ?: return null
        val author = d.text("author")?.takeIf { it.isNotBlank() } ?: return null
        return QuotePayload(text, author)
    }

    fun fx(d: JsonObject?): FxPayload? {
        d ?: return null
        // Non-numeric rates are dropped. A rates value that is not an object gives null.
        val rates = (d["rates"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.doubleOrNull?.let { k to it }
        }?.toMap() ?: return null
        // Rates that are all non-numeric leave nothing to show, so the whole payload is dropped.
        if (rates.isEmpty()) return null
        val change = (d["change"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.doubleOrNull?.let { k to it }
        }?.toMap() ?: emptyMap()
        // Non-numeric points are skipped, and a currency whose history is not an array is left
        // out.
        val history = (d["history"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }?.let { k to it }
        }?.toMap() ?: emptyMap()
        // A missing base falls back to EUR.
        val base = d.text("base") ?: "EUR"
        val date = d.text("date") ?: ""
        val order = listOf("USD", "GBP", "CHF", "PLN", "CZK", "RON")
        // Listed currencies come first in list order, and any other currency sorts after them with
        // index order.size. For example, CHF, JPY and USD map to 2, 6 and 0, giving USD, CHF, JPY.
        val sorted = rates
            .filterKeys { it != "BGN" }
            .entries.sortedBy { order.indexOf(it.key).let { i -> if (i < 0) order.size else i } }
            .associate { it.key to it.value }
        return FxPayload(base, date, sorted, change, history)
    }

    fun nameDay(d: JsonObject?, day: LocalDate): NameDayPayload? {
        fun texts(o: JsonObject, k: String) = (o[k] as? JsonObject)?.mapNotNull { (l, v) ->
            (v as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }?.let { l to it }
        }?.toMap() ?: emptyMap()
        val days = d?.get("days") as? JsonObject ?: return null
        // The day is looked up by its ISO year-month-day string.
        val main = days[day.toString()] as? JsonObject ?: return null
        // Blank names are removed, and a language left with no names is omitted.
        val names = (main["names"] as? JsonObject)?.mapNotNull { (l, v) ->
            (v as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                ?.takeIf { it.isNotEmpty() }?.let { l to it }
        }?.toMap() ?: emptyMap()
        val p = NameDayPayload(names, texts(main, "feast"), texts(main, "holiday"))
        // Only a day with no names, feasts or holidays gives null.
        return if (p.names.isEmpty() && p.feast.isEmpty() && p.holiday.isEmpty()) null else p
    }

    fun news(d: JsonObject?): NewsPayload? {
        val headlines = (d?.get("headlines") as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() }
        } ?: return null
        // A headlines array whose entries are all blank or non-text counts as empty.
        return if (headlines.isEmpty()) null else NewsPayload(headlines)
    }
}
