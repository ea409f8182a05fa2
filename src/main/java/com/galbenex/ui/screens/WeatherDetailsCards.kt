/*
 * Lays out the weather details as one InfoSection with the speed icon, where `tint` colours only
 * the section header and `accent` goes to the cards inside. The first row always pairs the wind
 * card with the summary card. An optional sea row follows, and then up to four cards stacked one
 * under another: tides, sun, tide table and transport link. Each later card appears only when its
 * nullable inputs are present, so callers hide a card by passing null rather than through a flag.
 */
package com.galbenex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galbenex.model.GlobalConfig
import com.galbenex.model.SeaConditions
import com.galbenex.model.UnitsConfig
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherDetails

@Composable
internal fun weatherDetailsCards(
    modifier: Modifier = Modifier,
    rowModifier: Modifier,
    global: GlobalConfig,
    data: WeatherData,
    details: WeatherDetails,
    conditions: SeaConditions,
    title: String,
    units: UnitsConfig,
    tint: Color,
    accent: Color,
    location: String?,
    today: String?,
    showSea: Boolean,
    peaks: String?,
    sunrise: String?,
    sunset: String?,
    label: String?,
) {
    InfoSection(modifier = modifier, title = title, icon = Icons.Filled.Speed, accent = tint) {
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Wind, gust, pressure and direction all come from `details`, while the summary card
            // beside it reads `data` instead.
            PreferredCardGridCell {
                weatherDetailsWindCard(
                    modifier = Modifier.fillMaxWidth(),
                    units = units,
                    wind = details.windKmh,
                    gust = details.gustKmh,
                    pressure = details.pressureHpa,
                    windDirDeg = details.windDirDeg,
                    accent = accent,
                )
            }
            PreferredCardGridCell {
                weatherSummaryCard(data, units, Modifier.fillMaxWidth())
            }
        }
        // When `showSea` is false the whole second row is left out, not just the sea card.
        if (showSea) {
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PreferredCardGridCell {
                    weatherDetailsSeaCard(details, conditions, units, accent, accent)
                }
                // This cell holds only a 1 dp-high spacer, so the sea row still has two cells like
                // the first row does.
                PreferredCardGridCell(modifier = Modifier.weight(1f)) {
                    Spacer(Modifier.fillMaxWidth().height(1.dp))
                }
            }
        }
        // `peaks` only decides whether the card is shown, because the tide card draws from
        // `details`.
        if (peaks != null) {
            tideCard(details, units, Modifier.fillMaxWidth().preferredCardGridWidth())
        }
        // Both times must be non-null, but the sun card is given `details` and not the two
        // strings.
        if (sunrise != null && sunset != null) {
            sunCard(details, units, accent, Modifier.fillMaxWidth().preferredCardGridWidth())
        }
        // The table needs all five strings, so if any one of them is null the card is skipped.
        if (location != null && today != null && peaks != null && sunrise != null && sunset != null) {
            tideTableCard(
                location = location,
                today = today,
                peaks = peaks,
                sunrise = sunrise,
                sunset = sunset,
                modifier = Modifier.fillMaxWidth().preferredCardGridWidth(),
            )
        }
        // The ferry config is null when `global.brand` or its `ferry` is null, and the card
        // receives that null as it is.
        label?.let {
            TransportLinkCard(
                label = it,
                config = global.brand?.ferry,
                accent = accent,
                modifier = Modifier.fillMaxWidth().preferredCardGridWidth(),
            )
        }
    }
}
