/*
 * Stacks the weather cards in a single column under a section header with the air icon, with no
 * side-by-side rows. The summary, sea and kite/fishing cards are always drawn, and the sea card
 * comes right before an optional fetch-time caption. The tide, sun and tide-table cards are shown
 * only when their nullable strings are present.
 */
package com.galbenex.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.galbenex.model.SeaConditions
import com.galbenex.model.UnitsConfig
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherDetails

@Composable
internal fun weatherDetailsSection(
    modifier: Modifier = Modifier,
    data: WeatherData,
    details: WeatherDetails,
    conditions: SeaConditions,
    title: String,
    units: UnitsConfig,
    tint: Color,
    accent: Color,
    waterTempFetchedAt: String?,
    tides: String?,
    location: String?,
    today: String?,
    sunrise: String?,
    sunset: String?,
) {
    InfoSection(modifier = modifier, title = title, icon = Icons.Filled.Air, accent = tint) {

        weatherSummaryCard(data, units, Modifier.fillMaxWidth())

        weatherDetailsSeaCard(details, conditions, units, accent, accent)

        // The caption is shown only when a fetch time is given, in 12 sp text using the accent
        // colour.
        waterTempFetchedAt?.let {
            Text(text = it, fontSize = 12.sp, color = accent)
        }

        // This card depends only on `conditions` and `units`, and it is drawn even when the tide
        // and sun inputs are null.
        weatherDetailsKiteFishingCard(conditions, units, Modifier.fillMaxWidth())

        // Tides (full-width card)
        if (tides != null) {
            // `tides` only controls whether the card appears, because the card itself reads
            // `details`.
            tideCard(details, units, Modifier.fillMaxWidth())
        }

        // Sun
        if (sunrise != null && sunset != null) {
            sunCard(details, units, accent, Modifier.fillMaxWidth())
        }

        // Tide schedule
        if (location != null && today != null && tides != null && sunrise != null && sunset != null) {
            // The `tides` string is passed as the table's `peaks`, and the table needs all five
            // inputs to be non-null.
            tideTableCard(
                location = location,
                today = today,
                peaks = tides,
                sunrise = sunrise,
                sunset = sunset,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
