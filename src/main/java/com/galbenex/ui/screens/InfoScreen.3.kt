package com.galbenex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.GlobalConfig
import com.galbenex.model.WeatherData
import com.galbenex.sensor.Units
import com.galbenex.ui.GlassCard
import com.galbenex.ui.PortraitLabel
import com.galbenex.ui.WorldCities
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.t
import com.galbenex.ui.tabular
import com.galbenex.ui.theme.brandAccent
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

// Portrait clock page: time, date, current weather, forecast and world clocks.
@Composable
private fun PortraitClockPage(
    modifier: Modifier,
    global: GlobalConfig,
    now: LocalDateTime,
    clock: DateTimeFormatter,
    locale: Locale,
    cityShown: String,
    weather: WeatherData?,
    description: String,
    primary: Color,
    secondary: Color,
    lang: String,
) {
    val units = global.units
    Column(modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(modifier = Modifier.fillMaxWidth().antiBurnIn()) {
            Text(
                now.format(clock),
                color = primary, fontSize = 104.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, style = tabular,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The weighted column takes the leftover width, so the weather block on the right
                // keeps its natural size.
                Column(Modifier.weight(1f)) {
                    // Some locales give lowercase day and month names, so the first letter is
                    // capitalised for display.
                    val date = now.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)).capitalizeFirst(locale)
                    Text(date, color = primary, fontSize = 24.sp, lineHeight = 29.sp, maxLines = 2)
                    if (cityShown.isNotEmpty()) Text(cityShown, color = secondary, fontSize = 20.sp, maxLines = 1)
                }
                if (weather != null) {
                    Icon(weatherIcon(weather.icon), description, tint = brandAccent(), modifier = Modifier.size(44.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        Text(Units.temperatureText(weather.currentTemp, units), color = primary,
                            fontSize = 36.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, style = tabular)
                        Text(description, color = secondary, fontSize = 17.sp, maxLines = 1)
                    }
                }
            }
        }

        // At most three forecast days are shown; a null weather or an empty forecast hides the
        // whole card.
        val forecast = weather?.forecast?.take(3).orEmpty()
        if (forecast.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PortraitLabel(t(lang, R.string.info_next_days), secondary)
                    // Day names count forward from now, so the first forecast entry is always
                    // labelled as tomorrow: on a Monday, entries 0..2 read Tuesday, Wednesday,
                    // Thursday.
                    forecast.forEachIndexed { i, day ->
                        val dayName = DayOfWeek.from(now.plusDays(i + 1L)).getDisplayName(TextStyle.FULL, locale).capitalizeFirst(locale)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text(dayName, color = primary, fontSize = 24.sp, modifier = Modifier.weight(1f), maxLines = 1)
                            Icon(weatherIcon(day.icon), null, tint = brandAccent(), modifier = Modifier.size(32.dp))
                            // A fixed width keeps the temperature ranges right-aligned in one
                            // column across rows.
                            Text(Units.temperatureRangeText(day.minTemp, day.maxTemp, units), color = primary,
                                fontSize = 24.sp, style = tabular, modifier = Modifier.width(150.dp), textAlign = TextAlign.End, maxLines = 1)
                        }
                    }
                }
            }
        }

        // At most three world clocks are shown, and the card is hidden when none are configured.
        val clocks = global.worldClocks.take(3)
        if (clocks.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PortraitLabel(t(lang, R.string.info_world_clocks), secondary)
                    // Each world clock reads the device's current time in its own zone rather than
                    // using now. An unknown or malformed timezone id makes ZoneId.of throw, so
                    // that row shows "--:--" instead of failing the page.
                    clocks.forEach { wc ->
                        val time = runCatching { ZonedDateTime.now(ZoneId.of(wc.timezone)).format(clock) }.getOrDefault("--:--")
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The city name is weighted and ellipsised so a long name shrinks
                            // before the time does.
                            Text(WorldCities.name(wc.city, wc.timezone, lang), color = primary, fontSize = 24.sp,
                                modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Text(time, color = primary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, style = tabular)
                        }
                    }
                }
            }
        }
    }
}
