package com.galbenex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.GlobalConfig
import com.galbenex.ui.WorldCities
import com.galbenex.ui.t
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// Up to three world clocks, one row each: city name on the left, local time on the right.
@Composable
private fun ClocksCard(global: GlobalConfig, clock: DateTimeFormatter, primary: Color, lang: String, fit: Float = 1f) {
    SectionLabel(t(lang, R.string.info_world_clocks), primary.copy(alpha = 0.65f), fit)
    // Only the first three configured clocks are shown. An unknown or malformed timezone id makes
    // ZoneId.of throw, so that row shows "--:--" instead of failing the whole screen.
    global.worldClocks.take(3).forEach { zone ->
        val time = try { ZonedDateTime.now(ZoneId.of(zone.timezone)).format(clock) } catch (e: Throwable) { "--:--" }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted city name takes all leftover width, which pushes the time to the right
            // edge at its natural width.
            Text(WorldCities.name(zone.city, zone.timezone, lang), Modifier.weight(1f),
                color = primary, fontSize = (30 * fit).sp)
            Text(time, color = primary, fontSize = (36 * fit).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun SectionLabel(text: String, color: Color, fit: Float = 1f) {
    // Font size follows fit, but letter spacing stays at a fixed 2.sp.
    Text(text, color = color, fontSize = (20 * fit).sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
}

/**
 * Factor de escala [0.7, 1] para que un bloque de altura `needed` quepa en el
 * hueco disponible `available` sin desbordar. A pantalla grande o sin
 * constreñimiento encaja = 1 (tamaño normal). Solo se reduce, nunca se agranda.
 */
fun fitScale(available: Float, needed: Float): Float =
    if (available.isInfinite() || available.isNaN() || available <= 0f) 1f
    else (available / needed).coerceIn(0.7f, 1f)
