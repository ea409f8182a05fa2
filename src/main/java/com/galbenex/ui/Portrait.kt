package com.galbenex.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Helpers shared by the portrait renderers.
 */

val tabular = TextStyle(fontFeatureSettings = "tnum")

private val ACRONYMS = setOf(
    "", "", "", "", "", "",
    "", "", ""
)

/** Top offset for portrait content: the safe padding plus the header space. */
@Composable
fun portraitTop(): Dp = safePadding() + 72.dp + 20.dp

/**
 * Sentence case: the first word is capitalised, the rest lowercased.
 * Whitelisted acronyms and words containing digits are kept as written.
 */
fun String.sentenceCase(): String =
    trim().split(' ').mapIndexed { idx, word ->
        when {
            word in ACRONYMS -> word
            word.any { it.isDigit() } -> word
            idx == 0 -> word.lowercase().replaceFirstChar { it.titlecase() }
            else -> word.lowercase()
        }
    }.joinToString(" ")

/**
 * Canonical section-header style across every portrait screen.
 *
 * Sentence case (one capital per first token + whitelisted acronyms).
 */
@Composable
fun PortraitLabel(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = text.sentenceCase(),
        modifier = modifier,
        color = color,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
