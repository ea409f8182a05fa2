package com.galbenex.ui

import android.content.res.Configuration
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.data.MediaHealth
import com.galbenex.model.DataMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LogoPosition
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.model.TickerConfig
import com.galbenex.model.VenueConfig
import com.galbenex.model.WidgetEntry
import com.galbenex.pop.PopLog
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.showcase.ContentValidity
import com.galbenex.showcase.Paginator
import com.galbenex.telemetry.Watchdog
import com.galbenex.ui.screens.AdScreen
import com.galbenex.ui.screens.InfoScreen
import com.galbenex.ui.screens.ShowcaseScreen
import com.galbenex.ui.screens.SpaZoneScreen
import com.galbenex.ui.screens.infoPageCount
import com.galbenex.ui.theme.Brand
import com.galbenex.ui.theme.LocalBottomLineFill
import com.galbenex.ui.theme.LocalBrandAccent
import com.galbenex.ui.theme.accentOrange
import com.galbenex.widgets.WidgetLanguages
import com.galbenex.widgets.WidgetScheduler
import com.galbenex.widgets.WidgetScreen
import com.galbenex.widgets.rememberWidgets
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

const val CROSS_FADE_MS = 1200 // screen ↔ screen
/**
 * Each language switch takes twice this in total: 1200 ms.
 */
const val LANGUAGE_FADE_HALF_MS = 600 // fade out, swap language, fade in

private const val MIN_DURATION = 5

/** Upper bound for a single frame's duration. */
private const val MAX_DURATION = 120
private const val MAX_SHOWCASE_DURATION = 300

/** Frame duration: per-item override or global default, clamped to [MIN_DURATION]..[MAX_DURATION].
 *  Showcases scale it by their page count, capped at [MAX_SHOWCASE_DURATION]. */
fun durationSeconds(
    item: PlaylistItem, global: GlobalConfig, now: ZonedDateTime? = null,
    canvasHeight: Int = Paginator.DESIGN_HEIGHT, infoPages: Int? = null
): Int {
    // Example: no override and screenDuration 200 gives 120; a duration of 3 gives 5.
    val base = (item.duration ?: global.screenDuration).coerceIn(MIN_DURATION, MAX_DURATION)
    if (item.type == ScreenType.INFO) return infoDurationSeconds(base, global, infoPages)
    val showcase = item.showcase ?: return base
    val pages = pageCount(item, global, now, canvasHeight, infoPages = null)
    // Example: the result is clamped to 5..300, so a long paginated showcase never exceeds 300 s.
    return Paginator.durationSeconds(base, pages, showcase.pagination.pageSeconds)
        .coerceIn(MIN_DURATION, MAX_SHOWCASE_DURATION)
}

/** Pages a screen scrolls through: INFO counts its enabled detail pages (or the injected
 *  count), a showcase paginates its available sections; everything else is one page. */
fun pageCount(
    item: PlaylistItem, global: GlobalConfig, now: ZonedDateTime? = null,
    canvasHeight: Int = Paginator.DESIGN_HEIGHT, infoPages: Int? = null
): Int {
    if (item.type == ScreenType.INFO) {
        val d = global.weather?.details ?: return 1
        // 1 base page + 1 details + 1 air + 2 sea + 6 mountain, at most 11. Details, air and sea
        // give 5.
        return infoPages ?: (1 + (if (d.enabled) 1 else 0) + (if (d.air) 1 else 0) +
            (if (d.seaConditions) 2 else 0) + (if (d.mountainConditions) 6 else 0))
    }
    val showcase = item.showcase ?: return 1
    // Without an explicit time, validity is judged at the current moment in the venue's zone.
    val at = now ?: ZonedDateTime.now(ContentValidity.zoneOf(global))
    val ticker = global.ticker
    val tickerShown = ticker?.enabled == true &&
        (ticker.screenTypes.isEmpty() || item.type in ticker.screenTypes)
    // A footer counts only if at least one of its language texts is non-blank.
    val footer = showcase.footer?.let { it.bg.isNotBlank() || it.en.isNotBlank() } == true
    // Canvases up to 540 tall reserve room for the ticker and footer bands.
    val reserve = if (canvasHeight <= Paginator.DESIGN_HEIGHT) Paginator.landscapeReserve(tickerShown, footer) else 0
    return Paginator.paginate(
        showcase.template, ContentValidity.availableSections(showcase, at),
        showcase.pagination.itemsPerPage, canvasHeight, reserve
    ).size
}

/** INFO duration: without weather details, or with a single page, the item duration
 *  stays; otherwise every page runs pageSeconds, capped at [MAX_SHOWCASE_DURATION]. */
fun infoDurationSeconds(base: Int, global: GlobalConfig, infoPages: Int? = null): Int {
    val d = global.weather?.details ?: return base
    // An injected page count wins; the computed default serves callers without one.
    val pages = infoPages ?: (1 + (if (d.enabled) 1 else 0) + (if (d.air) 1 else 0) +
        (if (d.seaConditions) 2 else 0) + (if (d.mountainConditions) 6 else 0))
    // A single page keeps the item's own duration; pageSeconds applies only when there are pages
    // to cycle.
    if (pages == 1) return base                            // single page → item duration untouched
    val pageSeconds = d.pageSeconds.coerceIn(MIN_DURATION, MAX_DURATION)
    // Example: pageSeconds 10 with 5 pages gives 50. pageSeconds 40 with 11 pages gives 440,
    // capped to 300.
    return (pageSeconds * pages).coerceAtMost(MAX_SHOWCASE_DURATION)
}

/** Does this item belong on the current physical orientation? Anything but
 *  "portrait"/"landscape" ⇒ always. */
fun orientationVisible(item: PlaylistItem, portrait: Boolean): Boolean =
    when (item.orientation.trim().lowercase()) {
        "portrait" -> portrait
        "landscape" -> !portrait
        else -> true
    }

/** An unresolved `media:` ref or a quarantined file drops AD and external items;
 *  every other item still renders. */
fun mediaPresent(item: PlaylistItem, failed: Set<String> = emptySet()): Boolean {
    // A value still carrying the "media:" prefix is an unresolved reference, not a file.
    val unconfigured = item.media?.startsWith("media:") == true
    // Quarantined media is matched by file name.
    val broken = item.media != null && failed.isNotEmpty() && MediaHealth.fileName(item.media) in failed
    if (!unconfigured && !broken) return true
    // Only AD and external items depend on their media. Other types render without it.
    return item.type != ScreenType.AD && !PlaylistScheduler.isExternal(item)
}

/** Files to warm ahead for a showcase: the playlist backdrop first, then every section
 *  image, without duplicates. */
fun showcaseMedia(item: PlaylistItem): List<String> {
    val showcase = item.showcase ?: return listOfNotNull(item.media)
    // distinct() keeps the first occurrence, so the backdrop stays first even if a section reuses
    // it.
    return (listOfNotNull(item.media) + showcase.sections.flatMap { s -> s.items.mapNotNull { it.image } })
        .distinct()
}

/** Indices of playlist entries that can render now: references resolve, media is present,
 *  the orientation fits and the item is within its validity window. */
fun activePlaylistIndices(
    config: VenueConfig, portrait: Boolean, now: ZonedDateTime, failed: Set<String> = emptySet()
): List<Int> {
    return config.playlist.indices.filter { i ->
        val item = config.playlist[i]
        // Items whose references cannot render: an SPA with a missing or unknown zone, a SHOWCASE
        // without its data, or a WIDGETS item with no widgets.
        val dead = (item.type == ScreenType.SPA && (item.zoneId == null || !config.zones.containsKey(item.zoneId))) ||
                (item.type == ScreenType.SHOWCASE && item.showcase == null) ||
                (item.type == ScreenType.WIDGETS && item.widgets.isEmpty())
        !(dead || !mediaPresent(item, failed) || !orientationVisible(item, portrait)
                || !ContentValidity.isActive(item, now))
    }
}

@Composable
fun PlaylistHost(config: VenueConfig, watchdog: Watchdog? = null) {
    val global = config.global
    // Falls back to "en" when no language is configured.
    val defaultLang = configuredLanguages(global).firstOrNull() ?: "en"
    // Alpha of the language dip on the current multi-language slot.
    val languageFade = remember { Animatable(1f) }
    // Alpha for every other slot: a steady 1f.
    val steadyAlpha = remember { mutableStateOf(1f) }
    // Language shown per slot, keyed by slot SERIAL.
    val slotLanguage = remember { mutableStateMapOf<Int, String>() }
    val liveData = rememberLiveData(config)
    // Only widgets whose languages fit the configured ones take part in the rotation.
    val allWidgets = rememberWidgets(config)
    val widgets = remember(allWidgets, global) {
        val allowed = configuredLanguages(global)
        allWidgets.filterValues { WidgetLanguages.fits(it.langs, allowed) }
    }
    val venueNow = rememberVenueNow(global, liveData.serverOffsetMs)
    // Minute bucket: the activity window compares to the minute.
    val nowMinute = venueNow.toEpochSecond() / 60
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    val canvasHeight = LocalCanvasHeight.current
    // Media quarantined at runtime; an empty set filters nothing.
    val failedMedia by MediaHealth.failed.collectAsState()
    // Keyed on the minute bucket, so the validity filter is re-run at most once per minute unless
    // config, orientation or failed media change.
    val active = remember(config, nowMinute, portrait, failedMedia) {
        activePlaylistIndices(config, portrait, venueNow, failedMedia)
    }
    // The intro screen fills in only when nothing survives; an EMPTY playlist stays empty
    // so the "no content" panel shows.
    val playlist = remember(config, active) {
        // An empty playlist stays empty, so the "no content" panel shows. A playlist whose items
        // are all filtered out instead gets a default INFO screen.
        if (config.playlist.isEmpty()) emptyList()
        else active.map { config.playlist[it] }.ifEmpty { listOf(PlaylistItem(type = ScreenType.INFO)) }
    }
    val infoPages = remember(global, liveData, nowMinute, portrait) {
        infoPageCount(global, liveData, System.currentTimeMillis(), portrait)
    }
    // Each slot runs once per language it is shown in.
    val scheduled = remember(playlist, global, nowMinute, canvasHeight, infoPages) {
        // The slot length is multiplied by its language count. A 20 s slot shown in two languages
        // runs 40 s, so this can exceed MAX_SHOWCASE_DURATION.
        val slots = PlaylistScheduler.build(playlist, global, venueNow, canvasHeight, infoPages).map { slot ->
            slot.copy(durationSeconds = slot.durationSeconds * languagesOf(slot.item, global).size)
        }
        WidgetScheduler.expand(slots)
    }
    val today = venueNow.toLocalDate()
    if (scheduled.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(t(defaultLang, R.string.no_playlist), color = MaterialTheme.colorScheme.onBackground, fontSize = 32.sp)
        }
        return
    }
    // Rotation state: the index into the current loop plus a monotonic SERIAL that gives
    // each frame its own identity. Starts at the first slot that isn't skipped.
    val slot = remember(scheduled) {
        // indexOfFirst returns -1 when every slot is skipped, so this falls back to 0. Serial
        // starts equal to the index so the pass number computes as 0.
        val first = loopFor(scheduled, widgets, today, 0).indexOfFirst { !it.skip }.coerceAtLeast(0)
        mutableStateOf(ScreenSlot(index = first, serial = first))
    }
    // Which pass of the rotation we're in.
    val pass = slot.value.serial / scheduled.size
    // FINAL rendered entries for this pass.
    val loop =
        remember(scheduled, pass, widgets, today) { loopFor(scheduled, widgets, today, pass) }

    val slotPos = slot.value
    // Loops can differ in length between passes. An index past the end falls back to the last
    // entry.
    val entry = if (slotPos.index in loop.indices) loop[slotPos.index] else loop.last()
    val ticker = global.ticker

    LaunchedEffect(loop, slot.value) {
        val cur = slot.value
        val curEntry = if (cur.index in loop.indices) loop[cur.index] else loop.last()
        val langs = langsFor(global, widgets, curEntry)
        // Resets the alpha, since a dip cancelled by the previous slot's advance may have left it
        // below 1.
        languageFade.snapTo(1f)
        slotLanguage[cur.serial] = langs.first()
        // Drop stale slots so the map can't grow over a long run (the previous slot's serial is
        // kept for the outgoing frame, even when hidden slots were skipped).
        slotLanguage.keys.filter { it < cur.serial }.sorted().dropLast(1).forEach { slotLanguage.remove(it) }
        if (langs.size > 1) {
            val sequenceStart = System.currentTimeMillis()
            // Each language gets an equal slice of the slot. For example, 30 s with two languages
            // gives a 15000 ms slice. The dip starts at 14400 ms, the language swaps at 15000 ms,
            // and full alpha returns at 15600 ms.
            val sliceMS = curEntry.durationSeconds * 1000L / langs.size
            for (i in 1 until langs.size) {
                // Each switch is timed from the sequence start so the dips don't drift.
                val wait = sequenceStart + i * sliceMS - LANGUAGE_FADE_HALF_MS -
                    System.currentTimeMillis()
                // A negative wait means the switch is already late. It then runs at once rather
                // than shifting later slices.
                delay(wait.coerceAtLeast(0L))
                languageFade.animateTo(0f, tween(LANGUAGE_FADE_HALF_MS))
                // This effect restarts on every slot change, so slot.value.serial here is still
                // cur.serial.
                slotLanguage[slot.value.serial] = langs[i]
                languageFade.animateTo(1f, tween(LANGUAGE_FADE_HALF_MS))
            }
        }
    }

    LaunchedEffect(loop, slot.value) {
        // With one entry there is nothing to advance to, so the slot never changes and its effects
        // never restart.
        if (loop.size <= 1) return@LaunchedEffect // a one-screen rotation never advances
        delay(entry.durationSeconds * 1000L)
        // Skip hidden slots, judging each candidate against the loop of the pass it falls
        // in. Bounded at one lap; if every other slot is skipped, step by one.
        var s = 1
        while (s < loop.size) {
            // Example: with 4 scheduled slots, serial 7 and s = 1, the candidate serial 8 falls in
            // pass 2, so that pass's loop is built to judge it.
            val c = (slot.value.index + s) % loop.size
            val candSerial = slot.value.serial + s
            val candLoop =
                if (candSerial / scheduled.size == pass) loop
                else loopFor(scheduled, widgets, today, candSerial / scheduled.size)
            if (!candLoop.getOrElse(c) { candLoop.last() }.skip) break
            s++
        }
        // s reaches loop.size only when every other slot is skipped. The rotation still moves one
        // step instead of stalling.
        val stepAmount = if (s >= loop.size) 1 else s
        // Index and serial always advance by the same step. This keeps serial strictly increasing,
        // which the crossfade z-order and the language map depend on.
        slot.value = ScreenSlot(
            index = (slot.value.index + stepAmount) % loop.size,
            serial = slot.value.serial + stepAmount,
        )
    }

    // Heartbeat: fires once per rendered slot, so a frozen rotation stops the beat.
    DisposableEffect(loop, slot.value) {
        // Beats once per slot change. If the rotation freezes, the beats stop.
        watchdog?.beat()
        val cur = slot.value
        val curEntry = if (cur.index in loop.indices) loop[cur.index] else loop.last()
        // Proof-of-play: log the frame with its expected length.
        PopLog.frameStarted(curEntry.item, curEntry.durationSeconds * 1000L)
        // Leaving the slot (or the screen) ends its frame.
        onDispose { PopLog.frameEnded() }
    }

    // Prefetch ONLY the NEXT slot's media, one frame ahead.
    val ctx = LocalContext.current
    LaunchedEffect(loop, slot.value) {
        // Wraps to index 0 at the end of the loop, reading the current pass's loop.
        val nextItem = loop[(slot.value.index + 1) % loop.size].item
        val urls = when (nextItem.type) {
            ScreenType.AD -> listOfNotNull(nextItem.media)
            // Showcase: its backdrop + every section image.
            ScreenType.SHOWCASE -> showcaseMedia(nextItem)
            // An unknown zone yields nothing to prefetch.
            ScreenType.SPA -> listOfNotNull(config.zones[nextItem.zoneId]?.backgroundMedia)
            ScreenType.INFO -> global.allInfoMedia
            // WIDGETS has no media to fetch.
            ScreenType.WIDGETS -> emptyList()
        }
        urls.forEach { prefetchMedia(ctx, it) }
    }
    // Language fade of the current slot.
    val langAlpha = languageOf(
        slotLanguage = slotLanguage,
        switchFade = languageFade,
        steadyFade = steadyAlpha,
        global = global,
        widgets = widgets,
        slot = slot,
        slotValue = slot.value,
        entry = entry,
    ).second

    // The logo re-fades with each transition; items can opt out.
    val logoAlphaState = animateFloatAsState(
        targetValue = if (entry.item.hideLogo) 0f else 1f,
        animationSpec = tween(CROSS_FADE_MS),
        label = "logo",
    )

    val pad = safePadding()
    // Brand colours, recomputed only when the brand changes.
    val brandAccent = remember(global.brand) { Brand.primary(global) }
    val bottomLineFill = remember(global.brand) { Brand.bottomLineFill(Brand.secondary(global)) }
    CompositionLocalProvider(LocalLanguageFade provides langAlpha, LocalLiveData provides liveData,
        LocalBrandAccent provides brandAccent, LocalBottomLineFill provides bottomLineFill,
        // No brand → accent orange.
        LocalMarkAccent provides (brandAccent ?: accentOrange)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AnimatedContent(
                targetState = slot.value,
                transitionSpec = {
                    // The new frame fades in over the outgoing one; a higher serial stacks above.
                    (fadeIn(tween(CROSS_FADE_MS)) togetherWith ExitTransition.None).apply {
                        // ExitTransition.None keeps the outgoing frame fully opaque underneath
                        // while the new one fades in, so the background never shows through
                        // mid-fade.
                        targetContentZIndex = targetState.serial.toFloat()
                    }
                },
                label = "playlist",
            ) { s ->
                val e = if (s.index in loop.indices) loop[s.index] else loop.last()
                // Each frame reads its language by its own serial. The outgoing frame finds the
                // entry kept for the previous slot's serial, which the pruning above spares.
                val (screenLang, screenFade) = languageOf(
                    slotLanguage, languageFade, steadyAlpha, global, widgets, slot, s, e,
                )
                CompositionLocalProvider(LocalLanguageFade provides screenFade) {
                    renderEntry(e, config, screenLang, widgets, today, portrait, tickerOn(ticker, e.item))
                }
            }
            // The logo is not composed at all once its fade reaches 0.
            if (logoAlphaState.value > 0f) {
                Box(Modifier.fillMaxSize().alpha(logoAlphaState.value), contentAlignment = Alignment.TopStart) {
                    VenueLogo(global)
                }
            }
            // Demo badge: shown whenever global demo mode or any demo zone is active.
            val demoView = ZoneValueResolver.isDemoGlobal(global) ||
                config.zones.values.any { it.dataMode == DataMode.DEMO }
            if (demoView) {
                val onTopRight = global.logoPosition == LogoPosition.TOP_RIGHT
                Text(
                    t(defaultLang, R.string.demo_badge),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        // The logo owns this corner at TOP_RIGHT: push the badge below it.
                        .padding(start = pad, top = if (onTopRight) pad + 88.dp else pad, end = pad, bottom = pad)
                        .antiBurnIn()
                        .clip(RoundedCornerShape(50))
                        .background(accentOrange.copy(alpha = 0.9f))
                        .padding(horizontal = 18.dp, vertical = 6.dp)
                        .languageFade(),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                )
            }
            AnimatedVisibility(
                visible = tickerOn(ticker, entry.item),
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = pad, end = pad, bottom = pad),
                enter = fadeIn(tween(CROSS_FADE_MS)),
                exit = fadeOut(tween(CROSS_FADE_MS)),
            ) {
                // The ticker follows the current slot's language and fade, so it switches language
                // together with the frame.
                val (tickerLang, tickerFade) = languageOf(
                    slotLanguage, languageFade, steadyAlpha, global, widgets, slot, slot.value, entry,
                )
                CompositionLocalProvider(LocalLanguageFade provides tickerFade) {
                    TickerBar(config, tickerLang)
                }
            }
        }
    }
}

/** Draws one slot: a slot carrying a widget shows that widget, any other the screen of its
 *  item's type. While the ticker shows, its reserve is kept free at the bottom. */
@Composable
private fun renderEntry(
    e: ScheduledScreen, config: VenueConfig, lang: String, widgets: Map<String, WidgetEntry>,
    today: LocalDate, portrait: Boolean, tickerOn: Boolean,
) {
    val global = config.global
    val item = e.item
    val inset = if (tickerOn) TickerReserve else 0.dp
    val widget = e.widget
    if (widget != null) return WidgetScreen(widget, widgets[widget], lang, inset, today)
    when (item.type) {
        ScreenType.AD -> AdScreen(item, global.audio, lang, inset)
        ScreenType.INFO -> InfoScreen(global, lang, inset)
        ScreenType.SPA -> config.zones[item.zoneId]?.let { SpaZoneScreen(it, global, lang, global.audio, inset, item.zoneId) }
        ScreenType.SHOWCASE -> ShowcaseScreen(item, global, lang, portrait = portrait, bottomInset = inset,
            pageSeconds = e.pageSeconds, tickerOn = tickerOn, canvasHeight = LocalCanvasHeight.current)
        // A widgets slot with no widget this pass is skipped by the rotation.
        ScreenType.WIDGETS -> Unit
    }
}

/** Rendered entries for one pass of the rotation: widgets injected, then resolved to screens. */
private fun loopFor(
    scheduled: List<ScheduledScreen>, widgets: Map<String, WidgetEntry>, today: LocalDate, pass: Int
): List<ScheduledScreen> {
    val frames = WidgetScheduler.inject(scheduled, widgets, pass, today = today)
    return WidgetScheduler.resolveScreens(frames, widgets, pass, System.currentTimeMillis(), today)
}

/** The languages one slot shows: the item's languages, narrowed by its widget's languages. */
private fun langsFor(global: GlobalConfig, widgets: Map<String, WidgetEntry>, entry: ScheduledScreen): List<String> =
    WidgetLanguages.shown(languagesOf(entry.item, global), entry.widget?.let(widgets::get)?.langs)


/** Resolves the shown language and its fade for a slot. Only the current multi-language
 *  slot follows the language fade; every other slot gets the steady alpha. */
private fun languageOf(
    slotLanguage: SnapshotStateMap<Int, String>, switchFade: Animatable<Float, AnimationVector1D>,
    steadyFade: MutableState<Float>, global: GlobalConfig, widgets: Map<String, WidgetEntry>,
    slot: MutableState<ScreenSlot>, slotValue: ScreenSlot, entry: ScheduledScreen,
): Pair<String, State<Float>> {
    val langs = langsFor(global, widgets, entry)
    // Until the language effect records a language for this serial, the first language is shown.
    val lang = slotLanguage[slotValue.serial] ?: langs.first()
    // Only the frame whose serial is current, and which has more than one language, follows the
    // dip. An outgoing frame on the steady alpha does not dip with the new slot's switch.
    val langAlpha: State<Float> = if (langs.size > 1 && slotValue.serial == slot.value.serial)
        switchFade.asState() else steadyFade
    return lang to langAlpha
}

/**
 * hideTicker overrides the config. An empty screenTypes list means every type shows the ticker.
 */
private fun tickerOn(ticker: TickerConfig?, item: PlaylistItem): Boolean =
    !item.hideTicker && ticker?.enabled == true &&
        (ticker.screenTypes.isEmpty() || item.type in ticker.screenTypes)
