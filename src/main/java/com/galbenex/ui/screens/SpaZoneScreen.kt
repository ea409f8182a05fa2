/*
 * Renders a spa zone's full-screen display. It shows a header with the zone name, subtitle,
 * availability chip and notice, then a set of metric cards, all over an optional background media.
 * SpaZoneScreen resolves every metric once through ZoneValueResolver and keeps the configured
 * metrics that apply to the zone type. It then passes each ResolvedValue to MetricCardWide in
 * portrait or MetricCard in landscape. Both cards map the metric to an icon and label, format the
 * number with the configured units, and fall back to "--" and NO_DATA when nothing was resolved.
 * StatusChip turns a ZoneStatus, computed against venue time, into a coloured pill or draws
 * nothing.
 */
package com.galbenex.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.AudioMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.MetricType
import com.galbenex.model.StateIndicators
import com.galbenex.model.UnitsConfig
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneStatus
import com.galbenex.model.ZoneType
import com.galbenex.sensor.ResolvedValue
import com.galbenex.sensor.Units
import com.galbenex.sensor.ValueState
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.showcase.ContentValidity
import com.galbenex.ui.GlassCard
import com.galbenex.ui.LocalLiveData
import com.galbenex.ui.MediaBackground
import com.galbenex.ui.StateIcon
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.portraitTop
import com.galbenex.ui.rememberDemoClock
import com.galbenex.ui.resolve
import com.galbenex.ui.safePadding
import com.galbenex.ui.sentenceCase
import com.galbenex.ui.t
import com.galbenex.ui.theme.accentGreen
import com.galbenex.ui.theme.accentOrange
import java.time.ZonedDateTime

/** Zones that show a water temperature metric. */
private val WATER_ZONES = setOf(ZoneType.POOL, ZoneType.JACUZZI, ZoneType.CONTRAST)

/**
 * Spa zone screen.
 * Reads metrics via [ZoneValueResolver]; honours visible_metrics and state_indicators.
 * Over a background media, it renders a dark overlay so the metrics stay legible.
 *
 * Layout adapts to orientation: in portrait, metrics go into a single column of wide cards;
 * in landscape, into a row of cards.
 */
@Composable
fun SpaZoneScreen(
    zone: ZoneConfig,
    global: GlobalConfig,
    lang: String,
    audio: AudioMode,
    bottomInset: Dp,
    zoneId: String? = null,
) {
    val pad = safePadding()
    // now drives metric resolution, and the venue-time value below is remembered with now as its
    // key. It is therefore recomputed only when now changes, so status and notice checks follow
    // the same tick as the metrics rather than every recomposition.
    val now = rememberDemoClock(global)
    // Venue's local time (not the tablet's) for zone availability vs venue time.
    val venueNow = remember(now) { ZonedDateTime.now(ContentValidity.zoneOf(global)) }
    val liveData = LocalLiveData.current
    // metrics is read by MetricType further down. A metric missing from it gives a null
    // ResolvedValue, which both card kinds render as "--" with NO_DATA state. zoneId is only
    // passed through to the resolver.
    val metrics = ZoneValueResolver.resolve(zone, global, now, liveData, zoneId = zoneId)
    // hasMedia picks the colour scheme. With media, text is forced white and cards get black at
    // alpha 0x40 (about 25%), so contrast no longer depends on the theme. Without media, the
    // theme's onBackground and surface colours are used.
    val hasMedia = zone.backgroundMedia != null
    val fg = if (hasMedia) Color.White else MaterialTheme.colorScheme.onBackground
    // fgDim is fg at 70% alpha and serves labels, the subtitle and unit symbols.
    val fgDim = fg.copy(alpha = 0.7f)
    val cardBg = if (hasMedia) Color(0x40000000) else MaterialTheme.colorScheme.surface
    // WATER_TEMP is dropped unless the zone type is in WATER_ZONES, while every other metric
    // always passes and the configured order is kept. Example: a zone of another type with
    // visibleMetrics [WATER_TEMP, AIR_TEMP] shows only the air card.
    val visibleMetrics = zone.visibleMetrics.filter { it != MetricType.WATER_TEMP || zone.type in WATER_ZONES }
    // Orientation is read from the current configuration, so a rotation recomposes the screen.
    // That switches the name style, the notice size and the metric layout together.
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT

    // Box children draw in order, so the media is at the bottom, the dimming overlay above it, and
    // the text content on top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MediaBackground(zone.backgroundMedia, audio, modifier = Modifier.fillMaxSize())
        // The 45% black layer exists only when there is media. Dropping it would leave white text
        // directly on arbitrary imagery.
        if (hasMedia) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
            )
        }
        // In portrait the top padding comes from portraitTop().
        val top = if (portrait) portraitTop() else pad
        // The bottom padding adds bottomInset to the safe padding so the metric cards stay clear
        // of whatever occupies that strip. languageFade wraps the whole content column.
        Column(
            Modifier
                .fillMaxSize()
                .languageFade()
                .padding(start = pad, top = top, end = pad, bottom = pad + bottomInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header/description/status — drifts so it doesn't burn in.
            Column(
                Modifier.antiBurnIn(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Zone name: uppercase in landscape; in portrait it may wrap to two lines.
                if (portrait) {
                    // The portrait name keeps its original case and allows two lines before
                    // ellipsis, using a slightly smaller size than landscape.
                    Text(
                        text = resolve(zone.name, lang),
                        color = fg,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 48.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                } else {
                    // The landscape name is uppercased and letter-spaced, with no maxLines, so a
                    // long name wraps freely.
                    Text(
                        text = resolve(zone.name, lang).uppercase(),
                        color = fg,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 52.sp,
                    )
                }
                // The subtitle card is composed only when zone.subtitle is non-null. It is
                // resolved for lang like the name.
                zone.subtitle?.let { sub ->
                    GlassCard(containerColor = cardBg) {
                        Text(
                            text = resolve(sub, lang),
                            modifier = Modifier.padding(horizontal = 28.dp, vertical = 10.dp),
                            color = fgDim,
                            fontSize = 20.sp,
                        )
                    }
                }
                // Zone availability chip; renders nothing for NONE.
                StatusChip(ContentValidity.zoneStatus(zone, venueNow), lang)
                // Active zone notice, if any.
                ContentValidity.zoneNotice(zone, venueNow)?.let { notice ->
                    GlassCard(containerColor = cardBg) {
                        // The notice text grows by 2sp in portrait and is capped at two lines with
                        // ellipsis, so a long notice cannot push the metrics down.
                        Text(
                            text = resolve(notice, lang),
                            modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp),
                            color = fg,
                            fontSize = if (portrait) 24.sp else 22.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            lineHeight = if (portrait) 30.sp else 28.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
            }

            // Free vertical space is split 1 : 0.35 between this spacer and the one after the
            // metrics. Example: 270dp free gives 200dp above the metrics and 70dp below.
            Spacer(Modifier.weight(1f))

            if (portrait) {
                // Metrics stacked vertically as single-line wide cards.
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // One wide card is built per visible metric in configured order. Cards stack
                    // with 16dp gaps, and a metric with no resolved value still gets a card.
                    visibleMetrics.forEach { metric ->
                        MetricCardWide(
                            metric = metric,
                            resolved = metrics[metric],
                            units = global.units,
                            showStateIndicator = global.stateIndicators == StateIndicators.ICON,
                            lang = lang,
                            fg = fg,
                            fgDim = fgDim,
                            cardBg = cardBg,
                        )
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card gets weight 1f, so the row width minus the 24dp gaps is shared
                    // equally. With three metrics, each card receives a third of the remaining
                    // width.
                    visibleMetrics.forEach { metric ->
                        MetricCard(
                            metric = metric,
                            resolved = metrics[metric],
                            units = global.units,
                            showStateIndicator = global.stateIndicators == StateIndicators.ICON,
                            lang = lang,
                            fg = fg,
                            fgDim = fgDim,
                            cardBg = cardBg,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            Spacer(Modifier.weight(0.35f)) // bias content a bit above vertical centre
        }
    }
}

/**
 * The landscape card stacks the icon, a letter-spaced label and a large value with its unit. It
 * takes its width from the weight modifier passed by the row.
 */
@Composable
private fun MetricCard(
    metric: MetricType,
    resolved: ResolvedValue?,
    units: UnitsConfig,
    showStateIndicator: Boolean,
    lang: String,
    fg: Color,
    fgDim: Color,
    cardBg: Color,
    modifier: Modifier = Modifier,
) {
    val icon: ImageVector
    val labelRes: Int
    // The when has no else branch and assigns both vals in every arm, so it compiles only while it
    // covers every MetricType. A new type needs a branch here and in MetricCardWide.
    when (metric) {
        MetricType.WATER_TEMP -> {
            icon = Icons.Filled.Pool
            labelRes = R.string.metric_water
        }
        MetricType.AIR_TEMP -> {
            icon = Icons.Filled.Thermostat
            labelRes = R.string.metric_air
        }
        MetricType.HUMIDITY -> {
            icon = Icons.Filled.WaterDrop
            labelRes = R.string.metric_humidity
        }
    }
    val label = t(lang, labelRes)
    // Humidity uses the localized percent string. Both temperatures use the symbol of the
    // configured temperature unit, so water and air always share one unit.
    val unitSymbol = if (metric == MetricType.HUMIDITY) {
        t(lang, R.string.unit_percent)
    } else {
        Units.symbol(units.temperature)
    }
    // A null ResolvedValue or a null value both give "--". Humidity is formatted by Units.number,
    // and temperatures by Units.temperatureNumber with the units config.
    val number = resolved?.value?.let {
        if (metric == MetricType.HUMIDITY) Units.number(it) else Units.temperatureNumber(it, units)
    } ?: "--"
    // A missing ResolvedValue counts as NO_DATA, so StateIcon always receives a non-null state.
    val state = resolved?.state ?: ValueState.NO_DATA

    GlassCard(modifier = modifier, containerColor = cardBg) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(icon, label, Modifier.size(40.dp), tint = accentGreen)
            // Metric label: small, letter-spaced.
            Text(label, color = fgDim, fontSize = 18.sp, letterSpacing = 2.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The number and unit share one annotated string. The number is 80sp bold, and the
                // unit span overrides it to 32sp, normal weight, dimmed.
                Text(
                    text = buildAnnotatedString {
                        append(number)
                        withStyle(SpanStyle(fontSize = 32.sp, color = fgDim, fontWeight = FontWeight.Normal)) {
                            append(unitSymbol)
                        }
                    },
                    // OUTDATED — value shown but clearly dimmed.
                    color = if (state == ValueState.OUTDATED) fg.copy(alpha = 0.6f) else fg,
                    fontSize = 80.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The state icon sits to the right of the value, vertically centred, and only when
                // indicators are enabled.
                if (showStateIndicator) StateIcon(state, size = 44.dp)
            }
        }
    }
}

/**
 * Wide single-line metric card for portrait: icon, label and number in one row. The label is
 * single-line with ellipsis.
 */
@Composable
private fun MetricCardWide(
    metric: MetricType,
    resolved: ResolvedValue?,
    units: UnitsConfig,
    showStateIndicator: Boolean,
    lang: String,
    fg: Color,
    fgDim: Color,
    cardBg: Color,
) {
    // The metric-to-icon/label mapping, unit choice, "--" fallback and NO_DATA default match
    // MetricCard exactly. A change to one card usually needs the same change in the other.
    val icon: ImageVector
    val labelRes: Int
    when (metric) {
        MetricType.WATER_TEMP -> {
            icon = Icons.Filled.Pool
            labelRes = R.string.metric_water
        }
        MetricType.AIR_TEMP -> {
            icon = Icons.Filled.Thermostat
            labelRes = R.string.metric_air
        }
        MetricType.HUMIDITY -> {
            icon = Icons.Filled.WaterDrop
            labelRes = R.string.metric_humidity
        }
    }
    val label = t(lang, labelRes)
    val unitSymbol = if (metric == MetricType.HUMIDITY) {
        t(lang, R.string.unit_percent)
    } else {
        Units.symbol(units.temperature)
    }
    val number = resolved?.value?.let {
        if (metric == MetricType.HUMIDITY) Units.number(it) else Units.temperatureNumber(it, units)
    } ?: "--"
    val state = resolved?.state ?: ValueState.NO_DATA

    // This card takes no modifier and fills the column width itself. The sizes are smaller than
    // the landscape card: a 36dp icon, a 60sp value and a 28sp unit.
    GlassCard(containerColor = cardBg) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The label after the icon carries weight 1f, so it takes only the width left after
            // the icon, value and optional state icon. A long label is cut with ellipsis, while
            // the value keeps its full width.
            Icon(icon, label, Modifier.size(36.dp), tint = accentGreen)
            // Label in sentence case.
            Text(
                text = label.sentenceCase(),
                modifier = Modifier.weight(1f),
                color = fgDim,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The value has no weight and a single line, so it is measured at its natural width
            // before the weighted label gets the remainder.
            Text(
                text = buildAnnotatedString {
                    append(number)
                    withStyle(SpanStyle(fontSize = 28.sp, color = fgDim, fontWeight = FontWeight.Normal)) {
                        append(unitSymbol)
                    }
                },
                color = if (state == ValueState.OUTDATED) fg.copy(alpha = 0.6f) else fg,
                fontSize = 60.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The state icon shrinks to 36dp to match the smaller row.
            if (showStateIndicator) StateIcon(state, size = 36.dp)
        }
    }
}

/** Zone availability chip: Closed / Maintenance (important) or Open / Optimal (calm). NONE — nothing. */
@Composable
private fun StatusChip(status: ZoneStatus?, lang: String) {
    // The pair is destructured straight from the when. The null and NONE arm returns before
    // anything is composed, so the header's 12dp spacing gets no empty slot for a missing chip.
    val (labelRes, color) = when (status) {
        ZoneStatus.MAINTENANCE -> R.string.status_maintenance to accentOrange
        ZoneStatus.CLOSED -> R.string.status_closed to accentOrange
        ZoneStatus.OPEN -> R.string.status_open to accentGreen
        ZoneStatus.OPTIMAL -> R.string.status_optimal to accentGreen
        null, ZoneStatus.NONE -> return
    }
    val label = t(lang, labelRes)
    // RoundedCornerShape(50) means 50% corners, which turns the box into a pill whatever its
    // height.
    val shape = RoundedCornerShape(50)
    // The same accent colour is used at three strengths: 20% alpha fill, 60% alpha 1dp border, and
    // full strength for the text.
    Box(
        Modifier
            .background(color.copy(alpha = 0.2f), shape)
            .border(1.dp, color.copy(alpha = 0.6f), shape),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
            color = color,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
