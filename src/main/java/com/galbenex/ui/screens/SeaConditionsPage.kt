package com.galbenex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.GlobalConfig
import com.galbenex.model.SeaConditionsReport
import com.galbenex.model.SeaFlag
import com.galbenex.sensor.Units
import com.galbenex.ui.t
import com.galbenex.ui.theme.brandAccent
import java.util.Locale

/** The moon phase word for the report's phase key, or null for a key it does not know. */
private fun moonPhaseRes(phase: String): Int? = when (phase.lowercase().replace(' ', '_')) {
    "new" -> R.string.moon_new
    "waxing_crescent" -> R.string.moon_waxing_crescent
    "first_quarter" -> R.string.moon_first_quarter
    "waxing_gibbous" -> R.string.moon_waxing_gibbous
    "full" -> R.string.moon_full
    "waning_gibbous" -> R.string.moon_waning_gibbous
    "last_quarter" -> R.string.moon_last_quarter
    "waning_crescent" -> R.string.moon_waning_crescent
    else -> null
}

private fun trendRes(trend: String): Int? = when (trend.lowercase()) {
    "rising" -> R.string.seac_rising
    "falling" -> R.string.seac_falling
    "steady" -> R.string.seac_steady
    else -> null
}

@Composable
private fun waveText(m: Double, lang: String): String = "${Units.number(Math.round(m * 10.0) / 10.0)} ${t(lang, R.string.unit_m)}"

/**
 * Sea-conditions page. "Now" ([day] false): the flag, water, waves, wind with gusts and the pressure
 * trend. "Day": the hourly rows, sunrise and sunset, and the moon.
 */
@Composable
fun SeaConditionsPage(
    global: GlobalConfig,
    report: SeaConditionsReport,
    flag: SeaFlag?,
    day: Boolean,
    lang: String,
    bottomInset: Dp,
) {
    val units = global.units
    val ink = MaterialTheme.colorScheme.onBackground
    val accent = brandAccent()
    DetailPageColumn(bottomInset) {
        InfoSection(Modifier.fillMaxWidth(), t(lang, if (day) R.string.seac_day_title else R.string.seac_now_title), Icons.Filled.Waves, accent) {
            if (!day) {
                flag?.let {
                    Text(
                        t(lang, seaFlagText(it)),
                        Modifier.background(seaFlagColor(it), RoundedCornerShape(50)).padding(horizontal = 14.dp, vertical = 6.dp),
                        color = Color.White, fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                report.waterC?.let { DetailLine(t(lang, R.string.seac_water), Units.temperatureText(it, units)) }
                report.waveM?.let { m ->
                    val period = report.wavePeriodS?.let { " · " + t(lang, R.string.seac_every, Units.number(Math.round(it).toDouble())) }.orEmpty()
                    DetailLine(t(lang, R.string.seac_waves), waveText(m, lang) + period)
                }
                report.windKmh?.let { w ->
                    val from = report.windDirDeg?.let { " · " + t(lang, R.string.details_wind_from, compassText(it, lang)) }.orEmpty()
                    DetailLine(t(lang, R.string.details_wind), Units.windText(w, units, lang) + from)
                }
                report.gustKmh?.let { DetailLine(t(lang, R.string.seac_gusts), Units.windText(it, units, lang)) }
                report.pressureHpa?.let { p ->
                    val change = report.pressureChange?.let { " (%+.1f)".format(Locale.US, it) }.orEmpty()
                    DetailLine(t(lang, R.string.details_pressure), pressureText(p, lang) + change)
                }
                report.pressureTrend?.let(::trendRes)?.let { DetailLine(t(lang, R.string.seac_trend), t(lang, it)) }
            } else {
                if (report.hours.isNotEmpty()) {
                    Text(t(lang, R.string.seac_next), color = ink.copy(alpha = 0.7f), fontSize = 16.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold)
                    report.hours.forEach { h ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text(h.time, Modifier.width(80.dp), color = ink, fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
                            Text(h.windKmh?.let { Units.windText(it, units, lang) }.orEmpty() +
                                h.windDirDeg?.let { " " + compassText(it, lang) }.orEmpty(), Modifier.weight(1f), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                            Text(h.gustKmh?.let { t(lang, R.string.seac_gusts) + " " + Units.windText(it, units, lang) }.orEmpty(),
                                Modifier.weight(1f), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                            Text(h.waveM?.let { waveText(it, lang) }.orEmpty(), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                        }
                    }
                }
                if (report.sunrise != null || report.sunset != null) {
                    CardHeading(Icons.Filled.WbTwilight, t(lang, R.string.seac_sun), accent)
                    report.sunrise?.let { Text(t(lang, R.string.seac_sunrise, it), color = ink, fontSize = 18.sp, lineHeight = 22.sp) }
                    report.sunset?.let { Text(t(lang, R.string.seac_sunset, it), color = ink, fontSize = 18.sp, lineHeight = 22.sp) }
                }
                val phase = report.moonPhase?.let(::moonPhaseRes)
                if (phase != null || report.moonIllumination != null) {
                    CardHeading(Icons.Filled.NightsStay, t(lang, R.string.seac_moon), accent)
                    val lit = report.moonIllumination?.let { t(lang, R.string.seac_lit, Math.round(it * 100).toInt()) }
                    Text(listOfNotNull(phase?.let { t(lang, it) }, lit).joinToString(" · "), color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                }
            }
        }
    }
}
