package com.galbenex.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.AirQualityData
import com.galbenex.model.GlobalConfig
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherDetails
import com.galbenex.sensor.Units
import com.galbenex.showcase.ContentValidity
import com.galbenex.ui.t
import com.galbenex.ui.theme.brandAccent
import java.time.Instant

/** Colours of the EU air index bands 1..6, good to extremely poor. */
private val AIR_INDEX_COLORS = listOf(
    Color(0xFF50F0E6), Color(0xFF50CCAA), Color(0xFFF0E641), Color(0xFFFF5050), Color(0xFF960032), Color(0xFF7D2181),
)

/** The EU air index word for [index]; outside the index's 1..6 bands it is the "no index" word. */
@StringRes
internal fun airIndexRes(index: Int?): Int = when (index) {
    1 -> R.string.air_index_1
    2 -> R.string.air_index_2
    3 -> R.string.air_index_3
    4 -> R.string.air_index_4
    5 -> R.string.air_index_5
    6 -> R.string.air_index_6
    else -> R.string.air_no_index
}

/** The pollen level word for [level]; null outside the 1..4 levels, and such a reading is not shown. */
@StringRes
internal fun pollenLevelRes(level: Int): Int? = when (level) {
    1 -> R.string.pollen_level_1
    2 -> R.string.pollen_level_2
    3 -> R.string.pollen_level_3
    4 -> R.string.pollen_level_4
    else -> null
}

@StringRes
private fun pollenName(type: String): Int? = when (type.lowercase()) {
    "alder" -> R.string.pollen_alder
    "birch" -> R.string.pollen_birch
    "grass" -> R.string.pollen_grass
    "mugwort" -> R.string.pollen_mugwort
    "olive" -> R.string.pollen_olive
    "ragweed" -> R.string.pollen_ragweed
    else -> null
}

/** The pollutants the reading has, in a fixed order, each with its own index band when given. */
internal fun airPollutants(air: AirQualityData): List<AirPollutant> = listOfNotNull(
    air.pm25?.let { AirPollutant("pm25", "PM2.5", R.string.air_pm25, it, air.levels["pm25"]) },
    air.pm10?.let { AirPollutant("pm10", "PM10", R.string.air_pm10, it, air.levels["pm10"]) },
    air.o3?.let { AirPollutant("o3", "O₃", R.string.air_o3, it, air.levels["o3"]) },
    air.no2?.let { AirPollutant("no2", "NO₂", R.string.air_no2, it, air.levels["no2"]) },
    air.so2?.let { AirPollutant("so2", "SO₂", R.string.air_so2, it, air.levels["so2"]) },
)

/**
 * Air-quality page: the EU index, station and distance, measured or model, outdated, the pollutants,
 * the pollen levels and the source line.
 */
@Composable
fun AirQualityPage(
    global: GlobalConfig,
    weather: WeatherData?,
    details: WeatherDetails?,
    air: AirQualityData,
    lang: String,
    bottomInset: Dp,
) {
    val ink = MaterialTheme.colorScheme.onBackground
    val accent = brandAccent()
    val time = Instant.ofEpochMilli(air.measuredAtMs).atZone(ContentValidity.zoneOf(global))
        .format(Units.clockFormatter(global.units.timeFormat))
    val source = AirSource(air.attribution, air.licence, air.pollenSource.takeIf { it.isNotBlank() })
    DetailPageColumn(bottomInset) {
        InfoSection(Modifier.fillMaxWidth(), t(lang, R.string.air_title), Icons.Filled.Air, accent) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Text(
                    t(lang, airIndexRes(air.index)),
                    color = air.index?.let { AIR_INDEX_COLORS.getOrNull(it - 1) } ?: ink,
                    fontSize = 36.sp, lineHeight = 43.sp, fontWeight = FontWeight.Bold,
                )
                if (air.index in 1..6) Text(t(lang, R.string.air_index_of, air.index!!), color = ink.copy(alpha = 0.7f), fontSize = 18.sp, lineHeight = 22.sp)
            }
            val station = air.distanceKm?.let { t(lang, R.string.air_station_km, air.station, Units.number(Math.round(it * 10.0) / 10.0)) }
                ?: t(lang, R.string.air_station, air.station)
            Text(station, color = ink, fontSize = 18.sp, lineHeight = 22.sp)
            Text(
                t(lang, if (air.isModel) R.string.air_model else R.string.air_measured) + " · " +
                    t(lang, if (air.isModel) R.string.air_estimated_at else R.string.air_measured_at, time),
                color = ink.copy(alpha = 0.7f), fontSize = 16.sp, lineHeight = 19.sp,
            )
            if (air.stale) Text(t(lang, R.string.air_outdated), color = accent, fontSize = 16.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            airPollutants(air).forEach { p ->
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(p.symbol, color = ink, fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold)
                    Text(t(lang, p.name), color = ink.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 1)
                    Text("${Units.number(Math.round(p.value).toDouble())} ${t(lang, R.string.unit_ugm3)}", color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                    p.level?.let { Text(t(lang, airIndexRes(it)), color = AIR_INDEX_COLORS.getOrNull(it - 1) ?: ink, fontSize = 14.sp, lineHeight = 17.sp) }
                }
            }
        }
        val pollen = air.pollen.mapNotNull { r -> pollenLevelRes(r.level)?.let { r to it } }
        if (pollen.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                CardHeading(Icons.Filled.LocalFlorist, t(lang, R.string.air_pollen), accent)
                pollen.forEach { (r, level) ->
                    Text("${pollenName(r.type)?.let { t(lang, it) } ?: r.type}: ${t(lang, level)}", color = ink, fontSize = 18.sp, lineHeight = 22.sp)
                }
            }
        }
        if (source.attribution.isNotBlank()) {
            val credit = if (source.licence.isNotBlank()) t(lang, R.string.air_source_licence, source.attribution, source.licence)
                else t(lang, R.string.air_source, source.attribution)
            Text(credit, color = ink.copy(alpha = 0.55f), fontSize = 12.sp, lineHeight = 14.sp)
        }
        source.pollen?.let { Text(t(lang, R.string.air_pollen_source, it), color = ink.copy(alpha = 0.55f), fontSize = 12.sp, lineHeight = 14.sp) }
    }
}
