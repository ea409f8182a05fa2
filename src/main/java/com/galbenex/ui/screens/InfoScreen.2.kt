package com.galbenex.ui.screens

import android.content.res.Configuration
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.AudioMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LogoPosition
import com.galbenex.sensor.Units
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.showcase.ContentValidity
import com.galbenex.ui.GlassCard
import com.galbenex.ui.LocalLiveData
import com.galbenex.ui.MediaBackground
import com.galbenex.ui.languageFade
import com.galbenex.ui.portraitTop
import com.galbenex.ui.rememberDemoClock
import com.galbenex.ui.safePadding
import com.galbenex.ui.t
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.coroutines.delay

// Count of info screens mounted so far (bumped with each InfoScreen) — monitors
// pick different infoBackgrounds off it.
private var infoShowings = 0

@Composable
fun InfoScreen(global: GlobalConfig, lang: String, bottomInset: Dp, showing: Int = remember { infoShowings++ }) {
    val pad = safePadding()

    val locale = remember(lang) { Locale.forLanguageTag(lang) }
    val venueZone = remember(global.timezone) { ContentValidity.zoneOf(global) }
    // The initial value shows the venue time on the first frame. The ticker restarts only when the
    // venue zone changes.
    val now = produceState(LocalDateTime.now(venueZone), venueZone) {
        while (true) {
            delay(1_000)
            value = LocalDateTime.now(venueZone)
        }
    }.value

    // Theme-adaptive text colours: the theme's on-background ink, secondary dimmed.
    val primary = MaterialTheme.colorScheme.onBackground
    val secondary = primary.copy(alpha = 0.65f)
    val bg = MaterialTheme.colorScheme.background

    // The demo clock, fed to the weather resolver.
    val demoNow = rememberDemoClock(global)
    // Weather resolved from the live venue data; null hides the source line below.
    val live = LocalLiveData.current
    val weather = ZoneValueResolver.weather(global, demoNow, live)
    val city = weather?.city ?: global.weather?.city.orEmpty()
    // A null or empty localised city name falls back to the resolved city, then to the configured
    // one, and finally to "".
    val cityShown = global.weather?.cityFor(lang)?.ifEmpty { city } ?: city
    val description = weather?.let { weatherDescription(lang, it) }.orEmpty()

    val units = global.units
    val clockFormatter = remember(units.timeFormat) { Units.clockFormatter(units.timeFormat) }
    val tempText = remember(units) { { c: Double -> Units.temperatureText(c, units) } }

    // The weather details (null omits the details page).
    val details = ZoneValueResolver.weatherDetails(global, live, System.currentTimeMillis())
    // The page cycle cadence, clamped: a 0 would busy-spin the cycle loop.
    val pageSeconds = (global.weather?.details?.pageSeconds ?: 15).coerceIn(5, 120)
    // Sea data for the details page, only where it is enabled.
    val sea = if (global.weather?.details?.sea == true)
        ZoneValueResolver.sea(global, live, System.currentTimeMillis()) else null
    // The air-quality page, shown when its data is available.
    val air = ZoneValueResolver.airQuality(global, live, System.currentTimeMillis())
    // The sea-conditions pages, shown when their data is available.
    val sea2 = ZoneValueResolver.seaConditions(global, live, System.currentTimeMillis())
    // The flag is looked up only when the sea-conditions pages exist.
    val sea2Flag = if (sea2 != null) ZoneValueResolver.sea(global, live, System.currentTimeMillis())?.flag else null
    // The mountain-conditions pages, shown when their data is available.
    val mountain = ZoneValueResolver.mountainConditions(global, live, System.currentTimeMillis())

    // CLOCK is always added, so the cycle never has fewer than one page. Sea data adds two pages,
    // "now" and "day".
    val pages = buildList {
        add(InfoPage.CLOCK)
        if (details != null) add(InfoPage.DETAILS)
        if (air != null) add(InfoPage.AIR)
        if (sea2 != null) { add(InfoPage.SEA_NOW); add(InfoPage.SEA_DAY) }
    }
    // The mountain parts depend on the screen orientation.
    val mountainParts = mountain?.let {
        mountainParts(it, LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)
    } ?: emptyList()
    // The page cycle: the info pages, then one page per mountain part.
    val allPages = pages.map { it to null } + mountainParts.map { InfoPage.MOUNTAIN to it }
    var pageIndex by remember { mutableStateOf(0) }
    // Any change to the page list, cadence or language restarts the cycle from page 0.
    LaunchedEffect(allPages, pageSeconds, lang) {
        pageIndex = 0
        // With a single page the effect ends without a timer. With 4 pages at 15 s the index runs
        // 0, 1, 2, 3, 0, so a full cycle takes 60 s.
        while (allPages.size > 1) {
            // The clamp bounds this delay to 5,000–120,000 ms.
            delay(pageSeconds * 1000L)
            pageIndex = (pageIndex + 1) % allPages.size
        }
    }
    // The index can exceed a list that just shrank, until the restarted effect resets it. Falling
    // back to the clock page covers that frame.
    val page = allPages.getOrElse(pageIndex) { InfoPage.CLOCK to null }

    // Each branch rechecks its data because a page may still be crossfading after its data turned
    // null. Such a page renders as the clock page instead.
    Box(Modifier.fillMaxSize()) {
        // The city's weather background outranks the rotating info background.
        val cityBackground = global.weatherBackgroundFor(city, weather?.icon)
        // The background is always muted. A null city background uses the info background picked
        // by this screen's count.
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
            WeatherDetailsPage(global, weather, details, sea, lang, bottomInset)
        } else if (shown == InfoPage.AIR && air != null) {
            AirQualityPage(global, weather, details, air, lang, bottomInset)
        } else if ((shown == InfoPage.SEA_NOW || shown == InfoPage.SEA_DAY) && sea2 != null) {
            SeaConditionsPage(global, sea2, sea2Flag, shown == InfoPage.SEA_DAY, lang, bottomInset)
        } else if (shown == InfoPage.MOUNTAIN && mountainPart != null && mountain != null) {
            MountainConditionsPage(global, mountain, mountainPart, lang, bottomInset)
        } else {
        val isPortrait = LocalConfiguration.current.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        val outerPad = Modifier.fillMaxSize().languageFade().padding(start = pad, top = pad, end = pad, bottom = pad + bottomInset)

        // Whether the logo sits top-right, above the side cards.
        val logoInRightColumn = global.logoPosition == LogoPosition.TOP_RIGHT
        // Space kept free under the logo.
        val logoSpacer = 72.dp - 16.dp

        if (isPortrait) {
            // Portrait: a single clock page instead of the side-by-side cards.
            PortraitClockPage(
                Modifier.fillMaxSize().languageFade().padding(start = pad, top = portraitTop(), end = pad, bottom = pad + bottomInset),
                global, now, clockFormatter, locale, cityShown, weather, description, primary, secondary, lang,
            )
        } else {
        Row(
            modifier = outerPad,
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights split the row 1.2 : 1, so this card gets about 55% of the width left
            // after the 32 dp gap.
            GlassCard(Modifier.weight(1.2f).fillMaxHeight(), content = infoScreenLogoCard(logoInRightColumn, logoSpacer, now, clockFormatter, locale, cityShown, weather, description, primary, secondary, lang, units))

            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                GlassCard(Modifier.weight(1f).fillMaxWidth(), content = infoScreenLeftCard(logoInRightColumn, logoSpacer, weather, units, now, locale, primary, secondary, lang))

                GlassCard(Modifier.weight(1f).fillMaxWidth(), content = infoScreenRightCard(global, clockFormatter, primary, lang))
            }
        }
        }
        }
        }

        // The source line appears whenever weather exists, except on the air-quality and mountain
        // pages. It follows the target page, so it switches as the fade starts.
        if (weather != null && !(page.first == InfoPage.AIR && air != null) &&
            !(page.first == InfoPage.MOUNTAIN && page.second != null && mountain != null)) {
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
