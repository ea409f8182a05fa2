package com.galbenex.widgets

/**
 * Exchange rates relative to a single `base` currency, plus each currency's percent `change` and
 * an optional `history` series.
 */
data class FxPayload(
    val base: String,
    val date: String,
    val rates: Map<String, Double>,
    val change: Map<String, Double> = emptyMap(),
    val history: Map<String, List<Double>> = emptyMap(),
)
