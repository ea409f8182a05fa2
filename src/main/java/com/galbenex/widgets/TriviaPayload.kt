package com.galbenex.widgets

/**
 * A general-knowledge question with its answer, optionally labelled with a category.
 */
data class TriviaPayload(
    val question: String,
    val answer: String,
    val category: String?,
)
