package com.galbenex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.ForecastDay
import com.galbenex.model.UnitsConfig
import com.galbenex.model.WeatherData
import com.galbenex.sensor.Units
import com.galbenex.ui.t
import com.galbenex.ui.theme.brandAccent
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

// Draws the three-day forecast card: a section label followed by one row per day,
// each with a weekday name, an icon and the temperature range.
@Composable
private fun ForecastCard(
    weather: WeatherData?,
    units: UnitsConfig,
    now: LocalDateTime,
    locale: Locale,
    primary: Color,
    secondary: Color,
    lang: String,
) {
    SectionLabel(t(lang, R.string.info_next_days), secondary)
    // A null weather or forecast yields an empty list, so only the label is drawn. At most three
    // days are shown, even if more arrive.
    val forecast = weather?.forecast.orEmpty().take(3)
    // Entry i is labelled as the weekday i+1 days after now, not from the entry's own data. For
    // example, on a Monday the rows read Tue, Wed, Thu.
    forecast.forEachIndexed { i, day: ForecastDay ->
        val dayName = capitalizeFirst(
            DayOfWeek.from(now.plusDays(i + 1L)).getDisplayName(TextStyle.SHORT, locale),
            locale,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the name only the space left over, so long names end in an ellipsis
            // instead of pushing the icon and range off the row.
            Text(
                text = dayName,
                modifier = Modifier.weight(1f),
                color = primary,
                fontSize = 30.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                imageVector = weatherIcon(day.icon),
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = brandAccent(),
            )
            // Unweighted and unwrapped, the range keeps its full width on one line.
            Text(
                text = Units.temperatureRangeText(day.minTemp, day.maxTemp, units),
                color = primary,
                fontSize = 28.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
