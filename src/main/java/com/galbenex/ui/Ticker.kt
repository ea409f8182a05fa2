/*
 * Builds the bottom information bar. TickerBar gathers the venue clock, zone temperatures, sea,
 * weather and active messages into a list of TickerItem entries on every recomposition. It then
 * measures their text to choose between one static row of TickerEntry composables and
 * TickerBarContent. The width test relies on the chrome constants and TickerTextStyle at the end
 * matching what TickerEntry really draws, so they must change together. The clock ticks from a
 * produceState loop, while zone and weather values use the demo clock and the live data from
 * composition locals.
 */
package com.galbenex.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.MetricType
import com.galbenex.model.StateIndicators
import com.galbenex.model.VenueConfig
import com.galbenex.model.ZoneType
import com.galbenex.sensor.Units
import com.galbenex.sensor.ValueState
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.showcase.ContentValidity
import com.galbenex.ui.screens.weatherIcon
import com.galbenex.ui.screens.seaFlagColor
import com.galbenex.ui.screens.seaFlagText
import com.galbenex.ui.theme.accentGreen
import com.galbenex.ui.theme.brandAccent
import com.galbenex.ui.theme.LocalBottomLineFill
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Duration of the crossfade that runs when the language changes.
 */
private const val TICKER_FADE_MS = 300

val TickerHeight = 64.dp

/**
* Height the ticker reserves at the bottom: the bar plus a margin.
*/
val TickerReserve = TickerHeight + 16.dp

/**
* Bottom ticker: the venue clock, the configured zone temperatures, sea
* conditions, the weather and the active messages, drawn over the shared
* bottom glass line. The state icon is shown per entry when enabled.
*/
@Composable
fun TickerBar(config: VenueConfig, lang: String, modifier: Modifier = Modifier) {
    val accentBright = brandAccent()
    val timeFormat = Units.clockFormatter(config.global.units.timeFormat)
    // Venue timezone for the clock.
    val venueZone = remember(config.global.timezone) { ContentValidity.zoneOf(config.global) }
    // The first value is computed eagerly, so the bar never shows an empty clock. The loop
    // restarts when the format or zone key changes, and because it polls every ten seconds a new
    // minute can appear up to ten seconds late.
    val now by produceState(LocalTime.now(venueZone).format(timeFormat), timeFormat, venueZone) {
        while (true) {
            value = LocalTime.now(venueZone).format(timeFormat)
            delay(10_000L)
        }
    }
    // Zone values and weather are resolved against this demo clock, while the clock text above
    // always uses real venue time.
    val demoNow = rememberDemoClock(config.global)
    val liveData = LocalLiveData.current
    val localized = rememberLocalizedContext(lang)
    val items = buildList {
        config.global.ticker?.zones.orEmpty().forEach { zoneId ->
            val zone = config.zones[zoneId] ?: return@forEach
            val isWater = zone.type in setOf(ZoneType.POOL, ZoneType.JACUZZI, ZoneType.CONTRAST)
            // Water zones prefer the water temperature, falling back to air.
            val resolved = ZoneValueResolver.resolve(zone, config.global, demoNow, liveData, zoneId = zoneId)
            val water = resolved[MetricType.WATER_TEMP]?.takeIf { it.value != null }
            val air = resolved[MetricType.AIR_TEMP]
            // Precedence makes this read as `water` or else `air ?: skip`, so a zone is dropped
            // only when it falls to air and has no air metric. A water zone with no water value
            // but an air metric shows the air reading.
            val metric = if (isWater && water != null) water else air ?: return@forEach
            val icon = if (isWater) Icons.Filled.Pool else Icons.Filled.Thermostat
            // A metric that exists but has a null value is still listed, showing "--".
            val tempText = metric.value?.let { Units.temperatureText(it, config.global.units) } ?: "--"
            add(TickerItem(
                icon, accentGreen,
                localized.getString(R.string.ticker_entry, resolve(zone.name, lang), tempText),
                metric.state,
                showState = config.global.stateIndicators == StateIndicators.ICON,
            ))
        }
        // Sea item: water temperature, plus the flag when one is known.
        if (config.global.ticker?.sea == true) {
            // Unlike zones and weather, the sea lookup uses the real wall-clock time, not demoNow.
            ZoneValueResolver.sea(config.global, liveData, System.currentTimeMillis())?.let { sea ->
                val temp = sea.waterTempC?.let { Units.temperatureText(it, config.global.units) } ?: "--"
                val flag = sea.flag
                add(TickerItem(
                    Icons.Filled.Flag,
                    flag?.let(::seaFlagColor) ?: accentGreen,
                    if (flag != null) localized.getString(R.string.ticker_sea, temp, localized.getString(seaFlagText(flag)))
                    else localized.getString(R.string.ticker_sea_only, temp),
                    showState = false,
                ))
            }
        }
        val w = ZoneValueResolver.weather(config.global, demoNow, liveData)
        if (w != null) {
            add(TickerItem(
                weatherIcon(w.icon), accentBright,
                localized.getString(
                    R.string.ticker_entry,
                    config.global.weather?.cityFor(lang)?.takeIf { it.isNotBlank() } ?: w.city,
                    Units.temperatureText(w.currentTemp, config.global.units),
                ),
                showState = false,
            ))
        }
        // Only messages whose showing window covers the current venue time.
        val nowZoned = ZonedDateTime.now(venueZone)
        ContentValidity.activeMessages(config.global.ticker?.messages.orEmpty(), nowZoned).forEach { msg ->
            val text = resolve(msg.text, lang)
            // Blank messages, for example with no text in this language, add nothing.
            if (text.isNotBlank())
                add(TickerItem(Icons.Filled.Star, accentBright, text, showState = false, wrap = true))
        }
    }
    val bottomGlass = LocalBottomLineFill.current
    // The size modifiers are wrapped by antiBurnIn first, and languageFade is applied to that
    // result.
    GlassCard(
        antiBurnIn(modifier
            .fillMaxWidth()
            .height(TickerHeight))
            .languageFade(),
        bottomGlass,
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .align(Alignment.CenterStart),
        ) {
            // Static row when everything fits the bar, fitted pages (TickerBarContent) otherwise.
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // Measures as a single line at the item's scale, so a wrapping message is counted at
            // its full unwrapped length.
            fun textWidth(text: String, scale: Float = 1f): Dp = with(density) {
                measurer.measure(
                    text,
                    TickerTextStyle.copy(fontSize = TickerTextStyle.fontSize * scale),
                    maxLines = 1,
                ).size.width.toDp()
            }
            // Sums the clock, then each item's spacing, chrome and text. For a 60dp clock text and
            // one plain item with 100dp of text, this gives 48 + 60 + 32 + 38 + 100 = 278dp.
            val needed = items.fold(TickerClockChrome + textWidth(now)) { acc, item ->
                acc + TickerSpacing +
                    (if (item.showState) TickerEntryChrome else TickerPlainChrome) +
                    textWidth(item.text, item.scale)
            }
            // maxWidth is measured inside the 28dp side padding. The result is taken outside the
            // Crossfade, so the choice of layout is not animated.
            val scroll = needed > maxWidth
            // The fade is keyed on language only, so new values or a switch between row and pages
            // swap instantly.
            Crossfade(targetState = lang, animationSpec = tween(TICKER_FADE_MS), label = "ticker") {
                if (scroll) TickerBarContent(now, items, lang)
                else Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TickerSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The clock leads the row and never carries a state icon.
                    TickerEntry(Icons.Filled.Schedule, Color.White, now, showState = false)
                    items.forEach { item ->
                        TickerEntry(item.icon, item.tint, item.text, item.state, item.showState,
                            item.scale, item.lines)
                    }
                }
            }
        }
    }
}

@Composable
internal fun TickerEntry(icon: ImageVector, tint: Color, text: String,
                        state: ValueState = ValueState.LIVE, showState: Boolean = true,
                        scale: Float = 1f, lines: Int = 1) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The 26dp icon size and the 10dp gap above are the figures the chrome constants add up.
        Icon(icon, null, Modifier.size(26.dp), tint)
        // OUTDATED values read dimmed.
        val textColor = if (state == ValueState.OUTDATED) Color.White.copy(alpha = 0.6f) else Color.White
        // The font size and weight here must match TickerTextStyle, or the fit test measures text
        // that differs from what is drawn.
        MarkedText(text, color = textColor, fontSize = 22.sp * scale, fontWeight = FontWeight.Medium,
            lineHeight = 22.sp * scale * 1.15f, overflow = TextOverflow.Ellipsis,
            softWrap = lines > 1, maxLines = lines)
        // The 22dp state icon is the last term of TickerEntryChrome.
        if (showState) StateIcon(state, 22.dp)
    }
}

/**
 * Gap between entries, used both by the static Row and by the width sum.
 */
internal val TickerSpacing = 32.dp

// Widths besides the text that an entry takes in the row.
internal val TickerEntryChrome: Dp = 26.dp + 10.dp + 10.dp + 22.dp // icon + gap + gap + state icon
/**
 * Entries without a state icon have a single 10dp gap.
 */
internal val TickerPlainChrome: Dp = 26.dp + 10.dp + 2.dp          // icon + gap + slack
internal val TickerClockChrome: Dp = 26.dp + 10.dp + 10.dp + 2.dp  // icon + gap + gap + slack
/**
 * Base style for measuring; each item scales its font size by `scale`.
 */
internal val TickerTextStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Medium)
