/*
 * Renders a fullscreen widget screen. WidgetScreen matches widgetId against fixed ids to choose a
 * localized label. It parses the entry's data through WidgetPayloads and hands the parsed payload
 * to one private body composable, together with shared text colors and a Modifier.weight(1f). Each
 * body sizes its main text with fitSize according to its length. The exchange body lays out a grid
 * of cards with sparklines, and the news body rotates headlines on a coroutine timer. An unknown
 * id gets the facts label and no body, and a payload that parses to null leaves only the label and
 * the source line.
 */
package com.galbenex.widgets

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbenex.R
import com.galbenex.model.WidgetEntry
import com.galbenex.ui.GlassCard
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.safePadding
import com.galbenex.ui.t
import com.galbenex.ui.tabular
import com.galbenex.ui.theme.brandAccent

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * Fullscreen screen for a curated widget: a [GlassCard] with the widget's
 * localized label and its payload rendered large.
 */
@Composable
fun WidgetScreen(
    widgetId: String,
    entry: WidgetEntry?,
    lang: String,
    /** Extra space kept free at the bottom of the card. */
    bottomInset: Dp,
    today: LocalDate = LocalDate.now(),
) {
    // The same frame inset goes on all four sides of the card, and bottomInset is added on top of
    // it at the bottom only.
    val frame = safePadding()
    val data = entry?.data
    // The name-day payload is parsed before the label because the label choice depends on its
    // contents; for every other id it stays null, and the body branch below reuses it instead of
    // parsing again.
    val nameDay = if (widgetId == "NAME_DAYS") WidgetPayloads.nameDay(entry?.data, today) else null
    // Any id not listed here, including an empty one, falls through to the generic facts label.
    val label =
        t(
            lang,
            when (widgetId) {
                "QUOTES" -> R.string.widget_quote
                "TRIVIA" -> R.string.widget_trivia
                "ON_THIS_DAY" -> R.string.widget_on_this_day
                "NAME_DAYS" ->
                    // A day with a holiday but no names is labelled as a holiday.
                    if (nameDay?.namesIn(lang).isNullOrEmpty() && nameDay?.holidayIn(lang) != null) {
                        // For example, when holidayIn returns a string and namesIn returns an
                        // empty list, the holiday label is used. When nameDay is null, both checks
                        // fail, so the name-day label is kept.
                        R.string.widget_holiday
                    } else {
                        R.string.widget_name_day
                    }
                "FX_RATES" -> R.string.widget_fx
                "NEWS_TICKER" -> R.string.widget_news
                else -> R.string.widget_facts
            },
        )
    // The dim tint is onBackground at 65% alpha, and every body receives both colors, so the whole
    // card follows the theme.
    val onPanel = MaterialTheme.colorScheme.onBackground
    val onPanelDim = onPanel.copy(alpha = 0.65f)

    Box(Modifier.fillMaxSize()) {
        GlassCard(
            modifier = Modifier.fillMaxSize()
                .padding(start = frame, top = frame, end = frame, bottom = frame + bottomInset)
                .languageFade()
                .antiBurnIn(),
        ) {
            // The top padding of 92dp is much larger than the 36dp sides and leaves extra room
            // above the label.
            Column(
                modifier = Modifier.fillMaxSize().padding(start = 36.dp, top = 92.dp, end = 36.dp, bottom = 36.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = label,
                    color = brandAccent(),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                )
                // The weight(1f) modifier is built in this ColumnScope, so each body fills the
                // height left between the label and the source line. When a payload is null or the
                // id matches nothing, no child takes that space, and the source line follows the
                // label directly.
                when (widgetId) {
                    "QUOTES" -> WidgetPayloads.quote(data)?.let { QuoteBody(it, onPanel, onPanelDim, Modifier.weight(1f)) }
                    "TRIVIA" -> WidgetPayloads.trivia(data)?.let { TriviaBody(it, onPanel, onPanelDim, Modifier.weight(1f)) }
                    "ON_THIS_DAY" -> WidgetPayloads.onThisDay(data)?.let { OnThisDayBody(it, lang, onPanel, onPanelDim, Modifier.weight(1f)) }
                    "NAME_DAYS" -> nameDay?.let { NameDayBody(it, lang, onPanel, onPanelDim, Modifier.weight(1f)) }
                    "FX_RATES" -> WidgetPayloads.fx(data)?.let { FxBody(it, lang, onPanel, onPanelDim, Modifier.weight(1f)) }
                    "NEWS_TICKER" -> WidgetPayloads.news(data)?.let { NewsBody(it, lang, onPanel, onPanelDim, Modifier.weight(1f)) }
                }
                // Attribution line, shown whenever the entry names a source.
                entry?.source?.takeIf { it.isNotBlank() }?.let {
                    // The source is cut to 80 characters before formatting and capped at two
                    // lines; its alpha works out to 0.65 × 0.6 = 0.39.
                    Text(
                        text = t(lang, R.string.widget_source, it.take(80)),
                        color = onPanelDim.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/**
 * Stacks an optional holiday, an optional feast line and the joined names, each resolved for lang.
 * The spacedBy call with CenterVertically centres the whole group inside the weighted slot. When
 * all three are missing, the body renders nothing.
 */
@Composable
private fun NameDayBody(
    p: NameDayPayload,
    lang: String,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        // Holiday first, then the feast day, then the names.
        p.holidayIn(lang)?.let { holiday ->
            val size = fitSize(holiday, 48f)
            // Line height follows the fitted size, e.g. 48 × 1.17 = 56.16sp for a short holiday,
            // and the text is cut with an ellipsis after three lines.
            Text(
                text = holiday,
                color = onPanel,
                fontSize = size.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (size * 1.17f).sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        p.feastIn(lang)?.let { feast ->
            Text(text = feast, color = onPanelDim, fontSize = 30.sp, lineHeight = 38.sp)
        }
        val names = p.namesIn(lang)
        if (names.isNotEmpty()) {
            // The wish line appears only together with the names, so a day with only a holiday or
            // feast shows neither.
            Text(text = t(lang, R.string.widget_name_day_wish), color = onPanelDim, fontSize = 28.sp)
            val joined = names.joinToString(", ")
            // The length is measured on the joined string, separators included. For example, a
            // 150-character list falls in the ≤200 band and gets 44 × 0.72 = 31.68sp.
            val size = fitSize(joined, 44f)
            Text(
                text = joined,
                color = onPanel,
                fontSize = size.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (size * 1.22f).sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Shrinks the biggest font for longer text so it stays inside its slot. */
fun fitSize(text: String, base: Float): Float = when {
    // Bounds are inclusive and count String.length: exactly 90 characters keeps the base, 91 drops
    // to 85%. For example, 120 characters on base 48 gives 40.8, and anything over 200 gets 62%.
    text.length <= 90 -> base
    text.length <= 140 -> base * 0.85f
    text.length <= 200 -> base * 0.72f
    else -> base * 0.62f
}

/**
 * Shows the event text up to five lines, centred in its slot, with a year line only when the
 * payload carries a year.
 */
@Composable
private fun OnThisDayBody(
    p: OnThisDayPayload,
    lang: String,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // Base 52 is the largest of the bodies, so a text of 90 characters or fewer renders at
        // 52sp with a line height of 60.32sp.
        val size = fitSize(p.text, 52f)
        Text(
            text = p.text,
            color = onPanel,
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (size * 1.16f).sp,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
        p.year?.let {
            Text(text = t(lang, R.string.widget_year, it), color = onPanelDim, fontSize = 30.sp)
        }
    }
}

/**
 * Puts the optional category in accent capitals above the question. The answer is shown at once
 * below it, with no line cap or ellipsis of its own.
 */
@Composable
private fun TriviaBody(
    p: TriviaPayload,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        p.category?.let {
            Text(text = it.uppercase(), color = brandAccent(), fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
        // Only the question is fitted; the answer keeps a fixed 32sp regardless of length.
        val size = fitSize(p.question, 46f)
        Text(
            text = p.question,
            color = onPanel,
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (size * 1.2f).sp,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        Text(text = p.answer, color = onPanelDim, fontSize = 32.sp, modifier = Modifier.padding(top = 16.dp))
    }
}

/**
 * The curly quote marks are added around the text after fitSize has measured p.text, so they do
 * not count toward the size bands.
 */
@Composable
private fun QuoteBody(
    p: QuotePayload,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        val size = fitSize(p.text, 48f)
        Text(
            text = "“${p.text}”",
            color = onPanel,
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (size * 1.2f).sp,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
        // The author line is always drawn, prefixed with an em dash, even when the author string
        // is empty.
        Text(text = "— ${p.author}", color = onPanelDim, fontSize = 30.sp, modifier = Modifier.padding(top = 20.dp))
    }
}

/** Trend tints: green for a rising rate, red for a falling one. */
private val FxUp = Color(0xFF4ADE80)
private val FxDown = Color(0xFFF87171)

/**
 * The exchange widget at slot granularity: up to six quoted currencies as a
 * grid of cards, each carrying its value, its change and a sparkline of its
 * history.
 *
 * Portrait slots read as 2 columns, landscape as 3.
 */
@Composable
private fun FxBody(
    p: FxPayload,
    lang: String,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    // Width and height are compared from the incoming constraints, and a square slot counts as
    // portrait with 2 columns. Only the first six entries are shown, in whatever order the rates
    // map iterates. For example, five rates in landscape form rows of 3 and 2, and in portrait
    // rows of 2, 2 and 1.
    BoxWithConstraints(modifier) {
        val columns = if (maxWidth > maxHeight) 3 else 2
        val visible = p.rates.entries.take(6)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: the base currency and the publication date of the rates.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = t(lang, R.string.widget_fx_base, p.base),
                    color = onPanelDim,
                    fontSize = 26.sp,
                    modifier = Modifier.weight(1f),
                )
                if (p.date.isNotBlank()) {
                    // A date that does not parse as an ISO local date is shown as the raw string
                    // instead of failing the screen.
                    val date = runCatching {
                        LocalDate.parse(p.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                    }.getOrDefault(p.date)
                    Text(text = t(lang, R.string.widget_fx_source, date), color = onPanelDim, fontSize = 20.sp)
                }
            }
            // Each row of cards takes an even share of the card area; a short
            // last row is padded with empty cells so its cards keep their width.
            visible.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Change and history are looked up by the same currency key. A missing change
                    // passes null, and missing history becomes an empty list, which leaves the
                    // card without a sparkline.
                    row.forEach { (ccy, rate) ->
                        FxCard(
                            ccy = ccy,
                            rate = rate,
                            change = p.change[ccy],
                            history = p.history[ccy].orEmpty(),
                            lang = lang,
                            onPanel = onPanel,
                            onPanelDim = onPanelDim,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // Filler boxes take the same weight as a card, so with 3 columns and 2 cards
                    // one empty cell keeps each card at a third of the width.
                    repeat(columns - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun FxCard(
    ccy: String,
    rate: Double,
    change: Double?,
    history: List<Double>,
    lang: String,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    // The change value decides the color shared by the change text and the sparkline, and a flat
    // trend falls back to the dim panel color.
    val trendColor = when (FxFormat.trend(change)) {
        FxFormat.Trend.UP -> FxUp
        FxFormat.Trend.DOWN -> FxDown
        FxFormat.Trend.FLAT -> onPanelDim
    }
    Column(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = ccy,
                color = onPanel,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
                modifier = Modifier.weight(1f),
            )
            // The change text is shown only when FxFormat.change returns a string; otherwise the
            // currency code takes the whole row.
            FxFormat.change(change, lang)?.let {
                Text(text = it, color = trendColor, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, style = tabular)
            }
        }
        // Tabular figures keep the digits of every rate evenly wide.
        Text(
            text = FxFormat.rate(rate, lang),
            color = onPanel,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = tabular,
        )
        // Points are drawn as fractions of the canvas: x is scaled by the width and y by the
        // height minus 4px, then shifted down 2px. This keeps y values between 0 and 1 clear of
        // the top and bottom edges for the 3px stroke. For example, on a 100px canvas a y of 0.5
        // lands at 96 × 0.5 + 2 = 50px.
        val points = FxFormat.points(history)
        if (points.isNotEmpty()) {
            Canvas(modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 6.dp)) {
                val path = Path()
                points.forEachIndexed { i, (x, y) ->
                    val sx = size.width * x
                    val sy = (size.height - 4f) * y + 2f
                    // The first point starts the path and every later point extends it, so a
                    // single point produces a path with no segments.
                    if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                drawPath(
                    path = path,
                    color = trendColor,
                    style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/** Dwell time per headline in the news rotation. */
private const val NEWS_PAGE_MS = 4_000L

/**
 * News headlines, rotating one at a time every [NEWS_PAGE_MS]; with more than
 * one headline, a localized position line sits below.
 */
@Composable
private fun NewsBody(
    p: NewsPayload,
    lang: String,
    onPanel: Color,
    onPanelDim: Color,
    modifier: Modifier,
) {
    // Both the state holder and the effect are keyed on the headline count. When the count
    // changes, the index is recreated and the timer restarts from 0. With three headlines it shows
    // 0, 1, 2 and then wraps to 0, one step every 4 seconds. With one or no headline, the loop
    // never starts.
    val count = p.headlines.size
    val index = remember(count) { mutableIntStateOf(0) }
    LaunchedEffect(count) {
        index.intValue = 0
        while (count > 1) {
            delay(NEWS_PAGE_MS)
            index.intValue = (index.intValue + 1) % count
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // The upper bound is clamped to at least 0 because coerceIn throws when the maximum is
        // below the minimum. With no headlines, i is therefore 0, and getOrNull plus orEmpty
        // renders an empty text.
        Crossfade(
            targetState = index.intValue.coerceIn(0, (count - 1).coerceAtLeast(0)),
            label = "newsItem",
        ) { i ->
            val headline = p.headlines.getOrNull(i).orEmpty()
            val size = fitSize(headline, 44f)
            Text(
                text = headline,
                color = onPanel,
                fontSize = size.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (size * 1.22f).sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The displayed position is one-based, so index 1 of 6 reads as 2 of 6.
        if (count > 1) {
            // Position within the feed, e.g. 2 of 6.
            Text(
                text = t(lang, R.string.widget_news_more, index.intValue + 1, count),
                color = onPanelDim,
                fontSize = 24.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}
