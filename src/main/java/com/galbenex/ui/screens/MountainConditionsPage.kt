package com.galbenex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.res.Configuration
import com.galbenex.R
import com.galbenex.model.GlobalConfig
import com.galbenex.model.MountainConditionsReport
import com.galbenex.model.MountainFacility
import com.galbenex.model.MountainStation
import com.galbenex.sensor.Units
import com.galbenex.ui.t
import com.galbenex.ui.theme.brandAccent

/** Lifts or pistes on one sheet: two columns of 6 in landscape, one column of 14 in portrait. */
private fun mountainSheetRows(portrait: Boolean): Int = if (portrait) 14 else 12

/** Gusts at the top station from this speed on get the warning line. */
private const val GUST_WARN_KMH = 60.0

/**
 * Splits [report] into its sheets: TODAY when a station reads, SLOPES when there is a hand report or
 * facilities, the lift and piste lists in sheets of [mountainSheetRows] for the orientation, and
 * FORECAST when there are days. Empty when nothing is to be shown.
 */
fun mountainParts(report: MountainConditionsReport, portrait: Boolean): List<MountainPart> {
    val rows = mountainSheetRows(portrait)
    fun sheets(kind: MountainPart.Kind, n: Int): List<MountainPart> {
        val of = (n + rows - 1) / rows
        return (1..of).map { MountainPart(kind, it, of) }
    }
    return buildList {
        if (report.base != null || report.top != null) add(MountainPart.TODAY)
        if (report.report != null || report.facilities != null) add(MountainPart.SLOPES)
        report.facilities?.let {
            addAll(sheets(MountainPart.Kind.LIFTS, it.lifts.size))
            addAll(sheets(MountainPart.Kind.PISTES, it.pistes.size))
        }
        if (report.days.isNotEmpty()) add(MountainPart(MountainPart.Kind.FORECAST))
    }
}

/** One mountain sheet: today's stations, the slopes summary, a lift or piste list, or the forecast. */
@Composable
fun MountainConditionsPage(
    global: GlobalConfig,
    report: MountainConditionsReport,
    part: MountainPart,
    lang: String,
    bottomInset: Dp,
) {
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    val ink = MaterialTheme.colorScheme.onBackground
    val title = t(lang, when (part.kind) {
        MountainPart.Kind.TODAY -> R.string.mtc_today_title
        MountainPart.Kind.SLOPES -> R.string.mtc_slopes
        MountainPart.Kind.LIFTS -> R.string.mtc_lifts_title
        MountainPart.Kind.PISTES -> R.string.mtc_pistes_title
        MountainPart.Kind.FORECAST -> R.string.mtc_forecast_title
    }) + (if (part.of > 1) " ${part.index}/${part.of}" else "") + report.resort?.let { " · $it" }.orEmpty()
    DetailPageColumn(bottomInset) {
        InfoSection(Modifier.fillMaxWidth(), title, Icons.Filled.Landscape, brandAccent()) {
            when (part.kind) {
                MountainPart.Kind.TODAY -> {
                    report.base?.let { Station(t(lang, R.string.mtc_bottom), it, global, lang) }
                    report.top?.let { Station(t(lang, R.string.mtc_top_station), it, global, lang) }
                    if ((report.top?.gustKmh ?: 0.0) >= GUST_WARN_KMH) {
                        Text(t(lang, R.string.mtc_gust_warn), color = Color(0xFFE5484D), fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                MountainPart.Kind.SLOPES -> Slopes(report, lang)
                MountainPart.Kind.LIFTS, MountainPart.Kind.PISTES -> {
                    val lifts = part.kind == MountainPart.Kind.LIFTS
                    val all = report.facilities?.let { if (lifts) it.lifts else it.pistes }.orEmpty()
                    val rows = mountainSheetRows(portrait)
                    val sheet = all.drop((part.index - 1) * rows).take(rows)
                    val columns = if (portrait) listOf(sheet) else sheet.chunked((rows + 1) / 2)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                        columns.forEach { column ->
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                column.forEach { FacilityRow(it, lifts, lang) }
                            }
                        }
                    }
                }
                MountainPart.Kind.FORECAST -> report.days.forEachIndexed { i, d ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(if (i == 0) t(lang, R.string.mtc_today) else d.date, Modifier.width(140.dp), color = ink, fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
                        val base = if (d.minC != null && d.maxC != null) t(lang, R.string.mtc_base) + " " + Units.temperatureRangeText(d.minC, d.maxC, global.units) else ""
                        val top = if (d.topMinC != null && d.topMaxC != null) t(lang, R.string.mtc_top) + " " + Units.temperatureRangeText(d.topMinC, d.topMaxC, global.units) else ""
                        Text(base, Modifier.weight(1f), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                        Text(top, Modifier.weight(1f), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                        Text(d.snowCm?.let { t(lang, R.string.mtc_snow) + " $it ${t(lang, R.string.unit_cm)}" }.orEmpty(), Modifier.weight(1f), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                        Text(d.topGustKmh?.let { t(lang, R.string.mtc_wind_top) + " " + Units.windText(it, global.units, lang) }.orEmpty(), Modifier.weight(1f), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                    }
                }
            }
        }
        report.facilities?.source?.takeIf { it.isNotBlank() && part.kind != MountainPart.Kind.TODAY && part.kind != MountainPart.Kind.FORECAST }?.let {
            Text(t(lang, R.string.mtc_source, it), color = ink.copy(alpha = 0.55f), fontSize = 12.sp, lineHeight = 14.sp)
        }
    }
}

/** One station's line: its name and height, temperature, wind, snow depth and new snow. */
@Composable
private fun Station(name: String, s: MountainStation, global: GlobalConfig, lang: String) {
    val parts = listOfNotNull(
        s.tempC?.let { Units.temperatureText(it, global.units) },
        s.windKmh?.let { w -> t(lang, R.string.details_wind) + " " + Units.windText(w, global.units, lang) + s.windDirDeg?.let { " " + compassText(it, lang) }.orEmpty() },
        s.gustKmh?.let { t(lang, R.string.details_gusts) + " " + Units.windText(it, global.units, lang) },
        s.snowCm?.let { t(lang, R.string.mtc_snow) + " $it ${t(lang, R.string.unit_cm)}" },
        s.newSnowCm?.takeIf { it > 0 }?.let { t(lang, R.string.mtc_new) + " $it ${t(lang, R.string.unit_cm)}" },
    )
    DetailLine(name + s.elevationM?.let { " · $it ${t(lang, R.string.unit_m)}" }.orEmpty(), parts.joinToString(" · "))
}

/** Lifts and pistes open, from the hand report where it counts them, else from the facilities; the avalanche level and the note. */
@Composable
private fun Slopes(report: MountainConditionsReport, lang: String) {
    val hand = report.report
    val f = report.facilities
    val liftsOpen = hand?.liftsOpen ?: f?.liftsOpen
    val liftsTotal = hand?.liftsTotal ?: f?.liftsTotal
    val pistesOpen = hand?.pistesOpen ?: f?.pistesOpen
    val pistesTotal = hand?.pistesTotal ?: f?.pistesTotal
    if (liftsOpen != null && liftsTotal != null) DetailLine(t(lang, R.string.mtc_lifts_open), t(lang, R.string.mtc_running_of, liftsOpen, liftsTotal))
    if (pistesOpen != null && pistesTotal != null) DetailLine(t(lang, R.string.mtc_pistes_open), t(lang, R.string.mtc_open_of, pistesOpen, pistesTotal))
    val avalanche = when (hand?.avalanche) {
        1 -> R.string.mtc_av_1
        2 -> R.string.mtc_av_2
        3 -> R.string.mtc_av_3
        4 -> R.string.mtc_av_4
        5 -> R.string.mtc_av_5
        else -> null
    }
    avalanche?.let { Text(t(lang, it), color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold) }
    hand?.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, lineHeight = 22.sp) }
}

/** A lift or piste: its difficulty dot (pistes), name in the screen language, and status. */
@Composable
private fun FacilityRow(f: MountainFacility, lift: Boolean, lang: String) {
    val ink = MaterialTheme.colorScheme.onBackground
    val status = when (f.status.lowercase()) {
        "open" -> if (lift) R.string.mtc_lift_open else R.string.mtc_piste_open
        "closed" -> if (lift) R.string.mtc_lift_closed else R.string.mtc_piste_closed
        "partial" -> R.string.mtc_partial
        else -> R.string.mtc_unknown
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val dot = when (f.difficulty?.lowercase()) {
            "green" -> Color(0xFF2ECC71)
            "blue" -> Color(0xFF3498DB)
            "red" -> Color(0xFFE74C3C)
            "black" -> Color.Black
            else -> null
        }
        if (!lift) Box(Modifier.size(12.dp).background(dot ?: Color.Transparent, CircleShape))
        val name = if (lang != "bg") f.nameEn ?: f.name else f.name
        Text(name, Modifier.weight(1f), color = ink, fontSize = 18.sp, maxLines = 1)
        Text(t(lang, status), color = if (f.status.equals("open", true)) brandAccent() else ink.copy(alpha = 0.6f), fontSize = 16.sp, lineHeight = 19.sp)
    }
}
