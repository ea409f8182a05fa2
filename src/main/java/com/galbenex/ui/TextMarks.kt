package com.galbenex.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

import com.galbenex.ui.theme.Contrast
import com.galbenex.ui.theme.accentOrange

/**
 * Inline emphasis marks for playlist text: renders them as styled spans, or strips them
 * where plain text is needed.
 *
 * Marks:
 *   **text** ACCENT (bold + accent color)            ~~text~~ STRIKE (struck-through)
 *   __text__ UNDER  (underline)                      !!text!! BADGE (accent pill)
 */
object TextMarks {
    /** Text-decoration marks; each wraps `open…close`. */
    enum class Kind(val mark: String) { ACCENT("**"), STRIKE("~~"), UNDER("__"), BADGE("!!") }

    /**
     * One alternative per Kind in enum order, so capture group n+1 belongs to Kind.values()[n].
     * The lazy run stops at the first closing mark.
     */
    private val pattern = Regex(
        Kind.values().joinToString("|") { k ->
            val q = Regex.escape(k.mark)
            "$q(?=\\S)(.+?)(?<=\\S)$q" // non-whitespace at both edges: ** a ** is literal asterisks
        },
    )

    fun strip(text: String): String =
        if (has(text)) pattern.replace(text) { m -> m.groupValues.drop(1).first { it.isNotEmpty() } } else text // the one non-empty group is the inner run

    /**
     * A plain substring check comes first; the regex runs only when some mark occurs.
     */
    fun has(text: String): Boolean =
        Kind.values().any { text.contains(it.mark) } && pattern.containsMatchIn(text)

    fun annotate(
        text: String,
        accent: Color,
        onAccent: Color = Contrast.onColor(accent),
        accentText: Color = accent,
    ): AnnotatedString {
        if (!has(text)) return AnnotatedString(text)
        return buildAnnotatedString {
            var at = 0
            for (m in pattern.findAll(text)) {
                append(text.substring(at, m.range.first))
                // Unmatched alternatives give empty groups, and a matched one is never empty, so
                // the first non-empty group names the Kind.
                val group = m.groupValues.drop(1).indexOfFirst { it.isNotEmpty() }
                val inner = m.groupValues[group + 1]
                val kind = Kind.values()[group]
                pushStyle(
                    when (kind) {
                        Kind.ACCENT -> SpanStyle(color = accentText, fontWeight = FontWeight.Bold)
                        Kind.STRIKE -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                        Kind.UNDER -> SpanStyle(textDecoration = TextDecoration.Underline)
                        // Pill: contrasting text on an accent background.
                        Kind.BADGE -> SpanStyle(
                            color = onAccent,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.02.em,
                            background = accent,
                        )
                    },
                )
                // BADGE: thin spaces pad the text inside the pill.
                append(if (kind == Kind.BADGE) "\u2009$inner\u2009" else inner)
                pop() // matches the pushStyle above
                // Continue after the closing mark; text between matches is copied unstyled.
                at = m.range.last + 1
            }
            // Text after the last match, possibly empty.
            append(text.substring(at))
        }
    }
}

/** Accent of the inline marks; PlaylistHost provides the brand primary, else accent orange. */
val LocalMarkAccent = compositionLocalOf { accentOrange }

/** A [Text] that renders the inline marks of [text] with the [LocalMarkAccent] accent. */
@Composable
fun MarkedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        TextMarks.annotate(text, LocalMarkAccent.current), modifier, color, fontSize,
        fontWeight = fontWeight, textAlign = textAlign, lineHeight = lineHeight,
        overflow = overflow, softWrap = softWrap, maxLines = maxLines, style = style,
    )
}
