package com.galbenex.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

/**
 * The clock plus the message pages. Each message is first fitted to the
 * column left beside the clock (see [TextMarks], [TickerLayout]), the fitted
 * pieces are grouped into pages, and several pages cross-fade in turn.
 */
@Composable
fun BoxWithConstraintsScope.TickerBarContent(time: String, items: List<TickerItem>, lang: String) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val clockWidth = entryWidth(density, measurer, time, chrome = TickerClockChrome)
    val columnWidth = maxWidth - clockWidth - TickerSpacing

    // Fit first: each message becomes the pieces that fit the column; the
    // pieces are then grouped into pages by their measured widths.
    val fitted = items.flatMap { it.fitted(columnWidth, density, measurer) }
    val pages = remember(fitted, columnWidth, lang) {
        TickerLayout.pages(
            fitted.map { item ->
                with(density) { entryWidth(density, measurer, item.text, item.scale, item.chrome).toPx() }
            },
            fitted.map { it.lines > 1 },
            with(density) { columnWidth.toPx() },
            with(density) { TickerSpacing.toPx() },
        ).map { page -> page.map { fitted[it] } }
    }
    // The effect is keyed only on rotating, so it reads the latest pages through this state
    // instead of restarting, which would reset the page timer whenever the messages change.
    val currentPages = rememberUpdatedState(pages)
    var pageIndex by remember { mutableIntStateOf(0) }
    val rotating = pages.size > 1
    LaunchedEffect(rotating) {
        while (true) {
            val total = currentPages.value.size
            val seconds = AppConfig.tickerPageSeconds
            // Several pages rotate, each for a slice of the page time; a single
            // page (or none) holds still.
            if (total <= 1) awaitCancellation()
            // The page time is scaled to milliseconds before it is split across the pages: 12 s
            // over 5 pages gives 2400 ms per page.
            delay(seconds * 1000L / total)
            // Wraps by the current page count, which may have shrunk since the delay began.
            pageIndex = (pageIndex + 1) % currentPages.value.size
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TickerSpacing),
    ) {
        TickerEntry(Icons.Filled.Schedule, Color.White, time)
        // pageIndex can point past a shorter page list, or there may be no pages; this keeps it
        // within 0..size-1 and at 0 when empty.
        val shown = pageIndex.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        // The new page fades in only after the 300 ms fade-out ends, so two pages never overlap.
        AnimatedContent(
            targetState = shown,
            modifier = Modifier.weight(1f).clipToBounds(),
            transitionSpec = { fadeIn(tween(300, delayMillis = 300)) togetherWith fadeOut(tween(300)) },
            label = "tickerPage",
        ) { page ->
            TickerPage(pages, page)
        }
    }
}

/** Rendered width of one ticker token: measured glyphs plus its chrome. */
private fun entryWidth(
    density: Density,
    measurer: TextMeasurer,
    text: String,
    scale: Float = 1f,
    chrome: Dp = TickerEntryChrome,
): Dp {
    // Marks are stripped so they add no width.
    val width = measurer.measure(
        text = TextMarks.strip(text),
        style = TickerTextStyle.copy(fontSize = TickerTextStyle.fontSize * scale),
    ).size.width
    return with(density) { width.toDp() + chrome }
}

/** Space taken beside the text: with the state icon or plain. */
private val TickerItem.chrome: Dp
    get() = if (showState) TickerEntryChrome else TickerPlainChrome

/**
 * Each message's display pieces, as [TickerLayout.fit] splits it for the
 * column. A piece may take a second line, at a smaller size, only where the
 * text then fits the column without overflow.
 */
private fun TickerItem.fitted(
    columnWidth: Dp,
    density: Density,
    measurer: TextMeasurer,
): List<TickerItem> {
    // Room left for the text once this item's own chrome is taken from the column.
    val roomPx = with(density) { (columnWidth - chrome).toPx() }
    // Two-line pieces are checked at this reduced font size.
    val twoLine = TickerTextStyle.copy(fontSize = TickerTextStyle.fontSize * TickerLayout.TWO_LINE_SCALE)
    // Below one pixel of room no second line is tried, since Constraints rejects a negative
    // maxWidth.
    val parts = TickerLayout.fit(
        text,
        roomPx,
        wrap,
        { t -> measurer.measure(TextMarks.strip(t), TickerTextStyle).size.width.toFloat() },
        { t ->
            roomPx >= 1f &&
                !measurer.measure(
                    text = TextMarks.strip(t),
                    style = twoLine,
                    maxLines = 2,
                    constraints = Constraints(maxWidth = roomPx.toInt()),
                ).hasVisualOverflow
        },
        TextMarks.strip(text),
    )
    // Other fields, such as showState and wrap, carry over to each piece.
    return parts.map { copy(text = it.text, scale = it.scale, lines = it.lines) }
}

/** One page of fitted items, laid out like the static row: [TickerSpacing] between entries. */
@Composable
fun TickerPage(pages: List<List<TickerItem>>, page: Int) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TickerSpacing),
    ) {
        pages.getOrNull(page).orEmpty().forEach { item ->
            TickerEntry(item.icon, item.tint, item.text, item.state, item.showState, item.scale, item.lines)
        }
    }
}
