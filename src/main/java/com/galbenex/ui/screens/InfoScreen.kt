package com.galbenex.ui.screens

import android.content.res.Configuration
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.FilterDrama
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.data.LiveDataState
import com.galbenex.model.AudioMode
import com.galbenex.model.ForecastDay
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LogoPosition
import com.galbenex.model.UnitsConfig
import com.galbenex.model.WeatherData
import com.galbenex.sensor.Units
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.showcase.ContentValidity
import com.galbenex.ui.GlassCard
import com.galbenex.ui.LOGO_HEIGHT_DP
import com.galbenex.ui.LocalLiveData
import com.galbenex.ui.MediaBackground
import com.galbenex.ui.PortraitLabel
import com.galbenex.ui.WorldCities
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.portraitTop
import com.galbenex.ui.rememberDemoClock
import com.galbenex.ui.safePadding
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
import kotlinx.coroutines.delay

/**
 * Height in dp that the world-clocks block needs at full size; fitScale divides the card's
 * available height by it, so a 136 dp card gives 136 / 170 = 0.8.
 */
private const val CLOCKS_CARD_NEEDED_DP = 170f
/**
 * Height in dp that the local-time block with its weather row needs at full size; a 255 dp space
 * gives 255 / 340 = 0.75, and anything at or above 340 dp stays at 1.
 */
private const val CLOCK_CARD_NEEDED_DP = 340f

/** Maps the weather icon key to a Material icon. */
fun weatherIcon(key: String): ImageVector = when (key.lowercase()) {
    "sun", "sunny", "clear" -> Icons.Filled.WbSunny
    "partly", "partly-cloudy", "cloudy-sun" -> Icons.Filled.FilterDrama
    "cloud", "cloudy" -> Icons.Filled.Cloud
    "overcast" -> Icons.Filled.Cloud
    "rain", "rainy" -> Icons.Filled.Grain
    "drizzle" -> Icons.Filled.Grain
    "snow", "snowy" -> Icons.Filled.AcUnit
    "storm", "thunderstorm" -> Icons.Filled.Thunderstorm
    else -> Icons.Filled.Cloud
}

/** Weather description word keyed off the [icon] key, or null when it's unknown. */
private fun weatherDescriptionRes(icon: String): Int? = when (icon.lowercase()) {
    "sun", "sunny", "clear" -> R.string.weather_sunny
    "partly", "partly-cloudy", "cloudy-sun" -> R.string.weather_partly_cloudy
    "cloud", "cloudy", "overcast" -> R.string.weather_cloudy
    "rain", "rainy", "drizzle" -> R.string.weather_rain
    "snow", "snowy" -> R.string.weather_snow
    "storm", "thunderstorm" -> R.string.weather_storm
    else -> null
}

/**
 * The weather description shown next to the big temperature. Known icon keys are translated from the
 * localized bundle; for unknown icons the provider's own text is used, preferring the Bulgarian one
 * when [lang] is "bg" and it is present.
 */
@Composable
internal fun weatherDescription(lang: String, weather: WeatherData): String {
    // The lookup lowercases the key, so "Rain" and "rain" both resolve to the same localized word.
    val res = weatherDescriptionRes(weather.icon)
    return when {
        res != null -> t(lang, res)
        // With "bg", a missing descriptionBg falls back to the provider's default text rather than
        // leaving the line empty.
        lang == "bg" -> weather.descriptionBg ?: weather.description
        else -> weather.description
    }
}

/** Title-cases the first letter when it is lowercase. */
private fun String.capitalizeFirst(locale: Locale): String =
    if (isNotEmpty()) this[0].let { if (it.isLowerCase()) it.titlecase(locale) else it.toString() } + substring(1) else this

/**
 * How many cards the Information scroller shows for this [global] config and live payload: one base card,
 * plus weather details, air quality, two for sea conditions and the mountain condition parts when present.
 */
fun infoPageCount(
    global: GlobalConfig,
    live: LiveDataState,
    nowMs: Long,
    portrait: Boolean,
): Int {
    // The count mirrors the page list InfoScreen builds: the clock page always, then details, air
    // quality, two sea pages and one page per mountain part. Both must change together, or a
    // scroller sized by this count disagrees with the cycle actually shown.
    var n = 1
    // Every resolver is asked with the same nowMs, so all of the page checks are made against one
    // instant.
    if (ZoneValueResolver.weatherDetails(global, live, nowMs) != null) n++
    if (ZoneValueResolver.airQuality(global, live, nowMs) != null) n++
    if (ZoneValueResolver.seaConditions(global, live, nowMs) != null) n += 2
    // The mountain part count depends on orientation, so callers must pass the same portrait flag
    // the screen uses; InfoScreen derives it from the current configuration.
    ZoneValueResolver.mountainConditions(global, live, nowMs)?.let { n += mountainParts(it, portrait).size }
    // The result is at least 1, since the clock page is always counted.
    return n
}

// Count of info screens mounted so far (bumped with each InfoScreen) — monitors
// pick different infoBackgrounds off it.
private var infoShowings = 0

/**
 * The default for showing is computed inside remember, so infoShowings is bumped once when this
 * screen instance enters composition, not on every recomposition. Successive screens therefore get
 * 0, 1, 2 and so on, which infoBackgroundAt turns into a rotating backdrop.
 */
@Composable
fun InfoScreen(global: GlobalConfig, lang: String, bottomInset: Dp, showing: Int = remember { infoShowings++ }) {
    val pad = safePadding()

    // The Locale is rebuilt only when lang changes and drives the date, weekday and world-clock
    // formatting below.
    val locale = remember(lang) { Locale.forLanguageTag(lang) }
    val venueZone = remember(global.timezone) { ContentValidity.zoneOf(global) }
    // The state starts with the current venue time, so the first frame already shows a clock. A
    // new venueZone restarts the producer with a fresh value.
    val now = produceState(LocalDateTime.now(venueZone), venueZone) {
        while (true) {
            // The one-second tick is what makes the clock advance; each new value recomposes
            // everything that reads now. The loop ends when the producer's coroutine is cancelled
            // as the screen leaves composition.
            delay(1_000)
            value = LocalDateTime.now(venueZone)
        }
    }.value

    // Theme-adaptive text colours: the theme's on-background ink, secondary dimmed.
    val primary = MaterialTheme.colorScheme.onBackground
    // 0.65 is the same dimming ClocksCard applies to its label, so secondary text matches across
    // the cards.
    val secondary = primary.copy(alpha = 0.65f)
    // The background colour feeds the darkening gradient drawn over the media backdrop.
    val bg = MaterialTheme.colorScheme.background

    // The demo clock, fed to the weather resolver.
    val demoNow = rememberDemoClock(global)
    // Weather resolved from the live venue data; null hides the source line below.
    val live = LocalLiveData.current
    // Only this lookup uses the demo clock; the detail, air, sea and mountain lookups below use
    // the wall clock.
    val weather = ZoneValueResolver.weather(global, demoNow, live)
    // The city falls back from the resolved weather to the configured one, and then to an empty
    // string, which hides the city lines.
    val city = weather?.city ?: global.weather?.city.orEmpty()
    // The localized city name is used only when it is non-empty; otherwise the plain city is
    // shown.
    val cityShown = global.weather?.cityFor(lang)?.ifEmpty { city } ?: city
    // With no weather, the description is empty and the weather rows are left out.
    val description = weather?.let { weatherDescription(lang, it) }.orEmpty()

    // The units config carries the time format for the clock and the temperature units for every
    // temperature string.
    val units = global.units
    // The formatter is rebuilt only when the time format setting changes.
    val clockFormatter = remember(units.timeFormat) { Units.clockFormatter(units.timeFormat) }

    // The weather details (null omits the details page).
    val details = ZoneValueResolver.weatherDetails(global, live, System.currentTimeMillis())
    // The page cycle cadence, clamped: a 0 would busy-spin the cycle loop.
    val pageSeconds = (global.weather?.details?.pageSeconds ?: 15).coerceIn(5, 120)
    // Sea data for the details page, only where it is enabled.
    val sea = if (global.weather?.details?.sea == true)
        // Sea data for the details page is fetched only when the details config turns it on.
        ZoneValueResolver.sea(global, live, System.currentTimeMillis()) else null
    // The air-quality page, shown when its data is available.
    val air = ZoneValueResolver.airQuality(global, live, System.currentTimeMillis())
    // The sea-conditions pages, shown when their data is available.
    val seaReport = ZoneValueResolver.seaConditions(global, live, System.currentTimeMillis())
    // The flag is looked up only when a sea report exists, since it is used only by the sea pages.
    val seaFlag = if (seaReport != null) ZoneValueResolver.sea(global, live, System.currentTimeMillis())?.flag else null
    // The mountain-conditions pages, shown when their data is available.
    val mountain = ZoneValueResolver.mountainConditions(global, live, System.currentTimeMillis())

    // The list order is the cycle order. CLOCK is always first, so the cycle is never empty and
    // index 0 is always the clock.
    val pages = buildList {
        add(InfoPage.CLOCK)
        if (details != null) add(InfoPage.DETAILS)
        if (air != null) add(InfoPage.AIR)
        // Sea conditions add two entries, the current and the day view, which matches the two
        // counted in infoPageCount.
        if (seaReport != null) { add(InfoPage.SEA_NOW); add(InfoPage.SEA_DAY) }
    }
    // The mountain parts depend on the screen orientation.
    val mountainParts = mountain?.let {
        // Portrait and landscape can split the mountain report into different parts, and so into a
        // different number of pages.
        mountainParts(it, LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)
    } ?: emptyList()
    // The page cycle: the info pages, then one page per mountain part.
    val allPages = pages.map { it to null } + mountainParts.map { InfoPage.MOUNTAIN to it }
    // The index into allPages survives recomposition; the effect below owns every change to it.
    var pageIndex by remember { mutableStateOf(0) }
    // Keys are compared by equality, so the cycle restarts from the clock page when the page
    // contents, the cadence or the language change. With one page, the loop never runs and the
    // clock stays. With three pages at 15 s, the index goes 0, 1, 2, 0 every 15 seconds.
    LaunchedEffect(allPages, pageSeconds, lang) {
        pageIndex = 0
        while (allPages.size > 1) {
            delay(pageSeconds * 1000L)
            pageIndex = (pageIndex + 1) % allPages.size
        }
    }
    // getOrElse covers the frame where allPages has just shrunk below pageIndex and the restarted
    // effect has not yet reset it.
    val page = allPages.getOrElse(pageIndex) { InfoPage.CLOCK to null }

    // Layers stack in order: the media backdrop, the darkening gradient, the crossfaded page, and
    // then the source line on top.
    Box(Modifier.fillMaxSize()) {
        // The city's weather background outranks the rotating info background.
        val cityBackground = global.weatherBackgroundFor(city, weather?.icon)
        // A weather background matched to the city and icon takes precedence; otherwise the
        // rotating info background is picked by this instance's showing number. It is always
        // muted.
        MediaBackground(cityBackground ?: global.infoBackgroundAt(showing), AudioMode.MUTE, modifier = Modifier.fillMaxSize())

        // Darken the backdrop for contrast (theme background over the media).
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(bg.copy(alpha = 0.5f), bg.copy(alpha = 0.7f))))
        )

        // The page cycle: details, air quality, sea, mountain, else the clock page.
        Crossfade(targetState = page, label = "infoPages") { (shown, mountainPart) ->
        if (shown == InfoPage.DETAILS && details != null) {
            // Each branch rechecks its data even though the page list was built from it. If data
            // has gone null while the page is still targeted, the clock page is drawn instead.
            WeatherDetailsPage(global, weather, details, sea, lang, bottomInset)
        } else if (shown == InfoPage.AIR && air != null) {
            AirQualityPage(global, weather, details, air, lang, bottomInset)
        } else if ((shown == InfoPage.SEA_NOW || shown == InfoPage.SEA_DAY) && seaReport != null) {
            // Both sea entries use the same page; the boolean selects the day view for SEA_DAY.
            SeaConditionsPage(global, seaReport, seaFlag, shown == InfoPage.SEA_DAY, lang, bottomInset)
        } else if (shown == InfoPage.MOUNTAIN && mountainPart != null && mountain != null) {
            // Only mountain entries carry a part; other pages pair with null, so the part check
            // also filters out non-mountain pairs.
            MountainConditionsPage(global, mountain, mountainPart, lang, bottomInset)
        } else {
        // This else branch is the clock page, drawn for CLOCK and for any page whose data is
        // missing.
        val isPortrait = LocalConfiguration.current.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        // The bottom padding adds the bottom inset on top of the safe padding, so the cards end
        // above whatever occupies that inset.
        val outerPad = Modifier.fillMaxSize().languageFade().padding(start = pad, top = pad, end = pad, bottom = pad + bottomInset)

        // Whether the logo sits top-right, above the side cards.
        val logoInRightColumn = global.logoPosition == LogoPosition.TOP_RIGHT
        // Space kept free under the logo.
        val logoSpacer = LOGO_HEIGHT_DP.dp - 16.dp

        // Portrait stacks everything in one column under portraitTop(); landscape splits the width
        // into a large clock card and a two-card column.
        if (isPortrait) {
            // Portrait: a single clock page instead of the side-by-side cards.
            PortraitClockPage(
                Modifier.fillMaxSize().languageFade().padding(start = pad, top = portraitTop(), end = pad, bottom = pad + bottomInset),
                global, now, clockFormatter, locale, cityShown, weather, description, primary, secondary, lang,
            )
        } else {
        // With weights 1.2 and 1, the clock card gets 1.2 / 2.2, about 55 %, of the width left
        // after the 32 dp gap.
        Row(
            modifier = outerPad,
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The card content comes from a builder that returns a BoxScope lambda, so the
            // GlassCard call here stays one line.
            GlassCard(Modifier.weight(1.2f).fillMaxHeight(), content = infoScreenLogoCard(logoInRightColumn, logoSpacer, now, clockFormatter, locale, cityShown, weather, description, primary, secondary, lang, units))

            // The right column splits its height equally between the forecast card and the clocks
            // card.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // When the logo sits top-right, this card reserves the logo space at its top
                // instead of the clock card.
                GlassCard(Modifier.weight(1f).fillMaxWidth(), content = infoScreenForecastCard(logoInRightColumn, logoSpacer, weather, units, now, locale, primary, secondary, lang))

                // The clocks card scales its text to its own height, since it shares the column's
                // height with the forecast card.
                GlassCard(Modifier.weight(1f).fillMaxWidth(), content = infoScreenClocksCard(global, clockFormatter, primary, lang))
            }
        }
        }
        }
        }

        // The source credit is hidden when there is no weather, and also on the air-quality and
        // mountain pages. It follows the target page, so it switches when a crossfade starts, not
        // when it ends.
        if (weather != null && !(page.first == InfoPage.AIR && air != null) &&
            !(page.first == InfoPage.MOUNTAIN && page.second != null && mountain != null)) {
            // The bottom padding clears the inset when one exists; otherwise the text sits 6 dp
            // from the edge.
            Text(
                t(lang, R.string.weather_source),
                color = secondary.copy(alpha = 0.55f),
                fontSize = 11.sp, lineHeight = 13.sp, maxLines = 1,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = pad + 12.dp, bottom = if (bottomInset > 0.dp) bottomInset + 10.dp else 6.dp),
            )
        }
    }
}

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
    // Units are read once and used for the current temperature and for the forecast ranges.
    val units = global.units
    Column(modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // antiBurnIn is applied only to the top time-and-weather block; the cards below are not
        // moved.
        Column(modifier = Modifier.fillMaxWidth().antiBurnIn()) {
            Text(
                now.format(clock),
                color = primary, fontSize = 104.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, style = tabular,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f)) {
                    // The weekday and month names come from the locale. capitalizeFirst raises a
                    // lowercase first letter, so the date always starts with a capital.
                    val date = now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)).capitalizeFirst(locale)
                    Text(date, color = primary, fontSize = 24.sp, lineHeight = 29.sp, maxLines = 2)
                    // An empty city name leaves out the line entirely rather than drawing a blank
                    // row.
                    if (cityShown.isNotEmpty()) Text(cityShown, color = secondary, fontSize = 20.sp, maxLines = 1)
                }
                if (weather != null) {
                    // The description doubles as the icon's accessibility label.
                    Icon(weatherIcon(weather.icon), description, tint = brandAccent(), modifier = Modifier.size(44.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        Text(Units.temperatureText(weather.currentTemp, units), color = primary,
                            fontSize = 36.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, style = tabular)
                        Text(description, color = secondary, fontSize = 17.sp, maxLines = 1)
                    }
                }
            }
        }

        // At most three forecast entries are shown; the card is skipped when there are none.
        val forecast = weather?.forecast?.take(3).orEmpty()
        if (forecast.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PortraitLabel(t(lang, R.string.info_next_days), secondary)
                    forecast.forEachIndexed { i, day ->
                        val dayName = DayOfWeek.from(now.plusDays(i + 1L)).getDisplayName(TextStyle.FULL, locale).capitalizeFirst(locale)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text(dayName, color = primary, fontSize = 24.sp, modifier = Modifier.weight(1f), maxLines = 1)
                            Icon(weatherIcon(day.icon), null, tint = brandAccent(), modifier = Modifier.size(32.dp))
                            // The fixed 150 dp, end-aligned width keeps the temperature ranges in
                            // one column across rows.
                            Text(Units.temperatureRangeText(day.minTemp, day.maxTemp, units), color = primary,
                                fontSize = 24.sp, style = tabular, modifier = Modifier.width(150.dp), textAlign = TextAlign.End, maxLines = 1)
                        }
                    }
                }
            }
        }

        // At most three world clocks are shown; the card is skipped when none are configured.
        val clocks = global.worldClocks.take(3)
        if (clocks.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PortraitLabel(t(lang, R.string.info_world_clocks), secondary)
                    clocks.forEach { wc ->
                        val time = runCatching { ZonedDateTime.now(ZoneId.of(wc.timezone)).format(clock) }.getOrDefault("--:--")
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // WorldCities.name gets the city, its timezone and the language, and
                            // returns the label for the row.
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
    // ClockCard emits the text column and the weather row as two siblings. The caller's
    // SpaceBetween column puts the first at the top and the second at the bottom.
    Column {
        SectionLabel(t(lang, R.string.info_local_time), secondary, fit)
        Text(
            text = now.format(clock),
            color = primary,
            fontSize = (92f * fit).sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", locale))
                .capitalizeFirst(locale),
            color = primary,
            fontSize = (34f * fit).sp
        )
        if (cityShown.isNotEmpty()) {
            // The city is formatted into a localized label string instead of being shown bare.
            Text(
                text = t(lang, R.string.city_label, cityShown),
                color = secondary,
                fontSize = (28f * fit).sp
            )
        }
    }
    // Without weather, only the time, date and city block is drawn.
    if (weather != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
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
    // The forecast card is not fitted; its sizes are fixed, unlike the two cards that get a fit
    // factor.
    SectionLabel(t(lang, R.string.info_next_days), secondary)
    // A null weather or null forecast yields an empty list, leaving only the label.
    val forecast = weather?.forecast.orEmpty().take(3)
    forecast.forEachIndexed { i, day: ForecastDay ->
        val dayName = DayOfWeek.from(now.plusDays(i + 1L)).getDisplayName(TextStyle.SHORT, locale)
            .capitalizeFirst(locale)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weekday takes the leftover width and ellipsizes, so the icon and range are never
            // pushed out.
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
            // softWrap false keeps the range on a single line, and the weighted day name gives up
            // space first.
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

// Up to three world clocks, one row each: city name on the left, local time on the right.
@Composable
private fun ClocksCard(global: GlobalConfig, clock: DateTimeFormatter, primary: Color, lang: String, fit: Float = 1f) {
    // The label colour is primary at 0.65 alpha, the same value as the screen's secondary colour.
    SectionLabel(t(lang, R.string.info_world_clocks), primary.copy(alpha = 0.65f), fit)
    global.worldClocks.take(3).forEach { zone ->
        val time = try { ZonedDateTime.now(ZoneId.of(zone.timezone)).format(clock) } catch (e: Throwable) { "--:--" }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted city name fills the row, so the times line up along the right edge.
            Text(WorldCities.name(zone.city, zone.timezone, lang), Modifier.weight(1f),
                color = primary, fontSize = (30 * fit).sp)
            // Both text sizes scale with fit: at 0.8 they become 24 sp and 28.8 sp.
            Text(time, color = primary, fontSize = (36 * fit).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun SectionLabel(text: String, color: Color, fit: Float = 1f) {
    // Only the font size scales with fit; the 2 sp letter spacing stays fixed.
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

/**
 * Content of the large landscape card: [ClockCard] fitted to the card's height, its weather row at
 * the bottom, with [logoSpacer] kept free at the top when the logo sits over this card (TOP_LEFT).
 */
private fun infoScreenLogoCard(
    logoInRightColumn: Boolean, logoSpacer: Dp, now: LocalDateTime, clock: DateTimeFormatter, locale: Locale,
    cityShown: String, weather: WeatherData?, description: String, primary: Color, secondary: Color,
    lang: String, units: UnitsConfig,
): @Composable BoxScope.() -> Unit = {
    BoxWithConstraints(Modifier.fillMaxSize().padding(32.dp)) {
        // The logo space is reserved at the top of this card for any logoPosition other than
        // TOP_RIGHT.
        val top = if (logoInRightColumn) 0.dp else logoSpacer
        // maxHeight already excludes the 32 dp padding, and the reserved top is subtracted too. A
        // 300 dp remainder gives 300 / 340 ≈ 0.88, while 200 dp clamps to 0.7.
        val fit = fitScale((maxHeight - top).value, CLOCK_CARD_NEEDED_DP)
        // SpaceBetween spreads ClockCard's two blocks, pinning the weather row to the bottom of
        // the card.
        Column(Modifier.fillMaxSize().padding(top = top), verticalArrangement = Arrangement.SpaceBetween) {
            ClockCard(now, clock, locale, cityShown, weather, description, primary, secondary, lang, units, fit)
        }
    }
}

/** Content of the upper right-column card: [ForecastCard], below the logo when it is TOP_RIGHT. */
private fun infoScreenForecastCard(
    logoInRightColumn: Boolean, logoSpacer: Dp, weather: WeatherData?, units: UnitsConfig, now: LocalDateTime,
    locale: Locale, primary: Color, secondary: Color, lang: String,
): @Composable BoxScope.() -> Unit = {
    Column(
        Modifier.fillMaxSize().padding(24.dp).padding(top = if (logoInRightColumn) logoSpacer else 0.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The top padding is added after the 24 dp all-round padding, so with a TOP_RIGHT logo the
        // forecast starts below both.
        ForecastCard(weather, units, now, locale, primary, secondary, lang)
    }
}

/** Content of the lower right-column card: [ClocksCard] fitted to the card's height. */
private fun infoScreenClocksCard(
    global: GlobalConfig, clock: DateTimeFormatter, primary: Color, lang: String,
): @Composable BoxScope.() -> Unit = {
    BoxWithConstraints(Modifier.fillMaxSize().padding(24.dp)) {
        // The available height is measured inside the 24 dp padding. 136 dp gives 0.8, and 100 dp
        // gives 0.59, which clamps to 0.7.
        val fit = fitScale(maxHeight.value, CLOCKS_CARD_NEEDED_DP)
        // Row spacing scales with the same factor, so at 0.8 the gap becomes 9.6 dp.
        Column(verticalArrangement = Arrangement.spacedBy((12 * fit).dp)) {
            // ClocksCard emits its label and rows straight into this column, which supplies the
            // spacing between them.
            ClocksCard(global, clock, primary, lang, fit)
        }
    }
}
