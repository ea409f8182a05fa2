package com.galbenex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.UnitsConfig
import com.galbenex.model.WeatherData
import com.galbenex.sensor.Units
import com.galbenex.ui.t
import com.galbenex.ui.theme.brandAccent
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Draws the clock card: the local time, date, city, and, when weather is present,
// the weather icon, temperature and description.
@Composable
private fun ClockCard(
    now: LocalDateTime,
    clock: DateTimeFormatter,
    locale: Locale,
    cityShown: String,
    weather: WeatherData?,
    description: String,
    primary: Color,
    secondary: Color,
    lang: String,
    units: UnitsConfig,
    fit: Float = 1f
) {
    // The Column and the weather Row are emitted as siblings with no wrapper, so the caller's
    // layout decides whether they stack or sit side by side.
    Column {
        SectionLabel(t(lang, R.string.info_local_time), secondary, fit)
        // Every size is multiplied by fit; with fit 0.5 the time is 46 sp and the icon 32 dp.
        Text(
            text = now.format(clock),
            color = primary,
            fontSize = (92f * fit).sp,
            fontWeight = FontWeight.Bold
        )
        // Some locales give weekday names in lower case, so the first letter is raised.
        Text(
            text = now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", locale))
                .capitalizeFirst(locale),
            color = primary,
            fontSize = (34f * fit).sp
        )
        // An empty city drops the label rather than showing it blank.
        if (cityShown.isNotEmpty()) {
            Text(
                text = t(lang, R.string.city_label, cityShown),
                color = secondary,
                fontSize = (28f * fit).sp
            )
        }
    }
    if (weather != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // description serves both as the icon's accessibility text and as the visible caption.
            Icon(
                imageVector = weatherIcon(weather.icon),
                contentDescription = description,
                modifier = Modifier.size((64f * fit).dp),
                tint = brandAccent()
            )
            Column {
                Text(
                    text = Units.temperatureText(weather.currentTemp, units),
                    color = primary,
                    fontSize = (72f * fit).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = description,
                    color = secondary,
                    fontSize = (28f * fit).sp
                )
            }
        }
    }
}
