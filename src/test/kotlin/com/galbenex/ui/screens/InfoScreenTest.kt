/*
 * Composes InfoScreen over a fixed LiveDataState on its own Recomposer, steps the page cycle by
 * idling the main looper in 5 s jumps, and reads the texts on screen. global() sets that 5 s page
 * time, so each jump moves exactly one page. The tests cover the clock page in both orientations,
 * the weather, air, sea and mountain pages, and a full cycle of infoPageCount pages that wraps
 * back to the clock. They also check the pure helpers mountainParts, airIndexRes and
 * pollenLevelRes.
 */
package com.galbenex.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.unit.dp
import com.galbenex.R
import com.galbenex.data.LiveDataState
import com.galbenex.model.AirQualityData
import com.galbenex.model.AttentionLevel
import com.galbenex.model.ForecastDay
import com.galbenex.model.GlobalConfig
import com.galbenex.model.MountainConditionsReport
import com.galbenex.model.MountainDay
import com.galbenex.model.MountainFacilities
import com.galbenex.model.MountainFacility
import com.galbenex.model.MountainHandReport
import com.galbenex.model.MountainStation
import com.galbenex.model.PollenReading
import com.galbenex.model.SeaConditions
import com.galbenex.model.SeaConditionsReport
import com.galbenex.model.SeaFlag
import com.galbenex.model.SeaHour
import com.galbenex.model.WeatherAttention
import com.galbenex.model.WeatherConfig
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherDetails
import com.galbenex.model.WeatherDetailsConfig
import com.galbenex.model.WorldClock
import com.galbenex.screenTexts
import com.galbenex.ui.LocalLiveData
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class InfoScreenTest {
    /**
     * One timestamp, used as the time of every reading below.
     */
    private val now = System.currentTimeMillis()
    /**
     * The forecast day of -4 to 3 is expected as "-4° / 3°C". The clock page is expected to say
     * "Sunny" for this reading, not the "Clear" text.
     */
    private val weather = WeatherData("Varna", 21.0, "Clear", icon = "sun", forecast = listOf(ForecastDay("d1", -4.0, 3.0, "snow")))
    /**
     * A direction of 300° is expected as "from NW", and the WATCH wind attention as "Wind ·
     * watch".
     */
    private val details = WeatherDetails(
        now, windKmh = 28.0, gustKmh = 52.0, windDirDeg = 300.0, feelsC = 17.0, humidity = 64.0, pressureHpa = 1012.0,
        rainTodayMm = 3.0, rainChance = 40.0, uvIndex = 6.0, sunrise = "06:12", sunset = "19:48",
        attentions = listOf(WeatherAttention("wind", AttentionLevel.WATCH)),
    )
    /**
     * Index 2 is expected as "Fair" and "EU air index 2 of 6". Birch pollen at level 3 is expected
     * as "Birch: high".
     */
    private val air = AirQualityData(
        now, "Varna Center", distanceKm = 3.2, pm25 = 9.0, o3 = 62.0, index = 2, levels = mapOf("pm25" to 2),
        attribution = "OpenAQ", licence = "CC BY 4.0", pollen = listOf(PollenReading("birch", 80.0, 3)), pollenSource = "CAMS",
    )
    /**
     * A 0.6 m wave every 5 s is expected as "0.6 m · every 5 s", and illumination of 0.98 as "98%
     * lit".
     */
    private val seaReport = SeaConditionsReport(
        now, waterC = 21.5, waveM = 0.6, wavePeriodS = 5.0, windKmh = 18.0, gustKmh = 28.0, pressureHpa = 1014.0,
        pressureTrend = "falling", sunrise = "06:12", sunset = "19:48", moonPhase = "full", moonIllumination = 0.98,
        hours = listOf(SeaHour("15:00", 16.0, 28.0, 45.0, 0.7)),
    )
    /**
     * The 13 lifts are what splits into two sheets in landscape and one in portrait. The 12/14 and
     * 15/17 hand-report counts appear as "12 of 14 running" and "15 of 17 open".
     */
    private val mountain = MountainConditionsReport(
        now, "winter", "Bansko",
        base = MountainStation(990, 1.0, windKmh = 8.0, snowCm = 40),
        top = MountainStation(2560, -6.0, gustKmh = 62.0, snowCm = 85, newSnowCm = 12),
        days = listOf(MountainDay("2025-01-31", minC = -2.0, maxC = 3.0)),
        report = MountainHandReport(now, 12, 14, 15, 17, avalanche = 2),
        facilities = MountainFacilities("banskoski.com", now, 3, 5, 3, 5, lifts = List(13) { MountainFacility("Lift $it", status = "open") }),
    )

    /**
     * Details, when given, are copied with a 5 s page time. Passing null leaves details off, which
     * leaves only the clock page.
     */
    private fun global(details: WeatherDetailsConfig? = null) = GlobalConfig(
        timezone = "Europe/Sofia",
        weather = WeatherConfig(city = "Varna", details = details?.copy(pageSeconds = 5)),
        worldClocks = listOf(WorldClock("London", "Europe/London")),
    )

    /**
     * Turns on every optional page, for the full-cycle count.
     */
    private val allPages = WeatherDetailsConfig(
        enabled = true, sea = true, air = true, seaConditions = true, mountainConditions = true,
    )

    private val live = LiveDataState(
        weather = weather, weatherDetails = details, air = air, seaConditions = seaReport, mountainConditions = mountain,
        sea = SeaConditions(now, waterTempC = 21.5, waveHeightM = 0.6, flag = SeaFlag.GREEN),
    )

    /**
     * Composes the info screen over [live] and moves the page cycle on by [pages] pages. Its effects run
     * on Dispatchers.Main, whose delays wait on the main looper's clock, so idleFor steps the cycle.
     */
    private fun infoTexts(global: GlobalConfig, live: LiveDataState, pages: Int = 0): List<String> {
        // AndroidUiDispatcher drives the frames. Dispatchers.Main makes the screen's delays wait
        // on the looper clock that idleFor moves.
        val context = AndroidUiDispatcher.CurrentThread + Dispatchers.Main
        val recomposer = Recomposer(context)
        // The recomposer's loop runs on the same context and is cancelled once the texts have been
        // read.
        CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Passing the recomposer makes it the parent of this composition, in place of the window's
        // default.
        activity.setContent(recomposer) {
            CompositionLocalProvider(LocalLiveData provides live) { InfoScreen(global, "en", 0.dp, showing = 0) }
        }
        repeat(pages) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        // One more second lets the last page change compose and lay out before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Cancelling after the read leaves no recomposition loop running past this call.
        return activity.screenTexts().also { recomposer.cancel() }
    }

    /**
     * A text matches when it contains the expected piece, so labels with extra words still pass.
     */
    private fun assertShown(texts: List<String>, vararg expected: String) =
        expected.forEach { e -> assertTrue("'$e' not in $texts", texts.any { it.contains(e) }) }

    @Test
    fun clockPageShowsTimeCityWeatherForecastAndWorldClocks() {
        val texts = infoTexts(global(), LiveDataState(weather = weather))
        assertShown(texts, "LOCAL TIME", "City: Varna", "21°C", "Sunny", "NEXT DAYS", "-4° / 3°C", "WORLD CLOCKS", "London")
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port")
    fun portraitClockPageShowsTheSameInOneColumn() {
        val texts = infoTexts(global(), LiveDataState(weather = weather))
        assertShown(texts, "Varna", "21°C", "Sunny", "-4° / 3°C", "London")
    }

    @Test
    fun detailsPageShowsWindReadingsAttentionAndSea() {
        // One page step goes from the clock to the details page.
        val texts = infoTexts(global(WeatherDetailsConfig(enabled = true, sea = true)), live, pages = 1)
        assertShown(
            texts, "Weather details", "28 km/h", "from NW", "52 km/h", "1012 hPa", "17°C", "64%", "3 mm", "40%",
            "UV index", "06:12", "19:48", "Wind · watch", "Sea", "21.5°C", "0.6 m", "Green flag",
        )
    }

    @Test
    fun airPageShowsIndexStationPollutantsPollenAndSource() {
        val texts = infoTexts(global(WeatherDetailsConfig(air = true)), live, pages = 1)
        assertShown(
            texts, "Air quality", "Fair", "EU air index 2 of 6", "Station: Varna Center, 3.2 km away", "Measured",
            "PM2.5", "9 µg/m³", "O₃", "Birch: high", "Source: OpenAQ (CC BY 4.0)", "Pollen: CAMS",
        )
    }

    @Test
    fun seaPagesShowNowThenTheDay() {
        val global = global(WeatherDetailsConfig(seaConditions = true))
        assertShown(infoTexts(global, live, pages = 1), "Sea now", "21.5°C", "0.6 m · every 5 s", "18 km/h", "28 km/h", "falling")
        // A second step reaches the sea's day page.
        assertShown(infoTexts(global, live, pages = 2), "Sea today", "15:00", "0.7 m", "Sunrise 06:12", "Full moon · 98% lit")
    }

    @Test
    fun mountainPagesShowStationsSlopesLiftsAndForecast() {
        val global = global(WeatherDetailsConfig(mountainConditions = true))
        assertShown(infoTexts(global, live, pages = 1), "On the mountain today · Bansko", "Top station · 2560 m", "New snow 12 cm", "Strong gusts")
        assertShown(infoTexts(global, live, pages = 2), "12 of 14 running", "15 of 17 open", "Avalanche danger 2", "Lifts and pistes: banskoski.com")
        // In landscape the order is clock, today, slopes, first lift sheet, second lift sheet. The
        // fourth step lands on the second sheet, which holds "Lift 12", the thirteenth lift.
        assertShown(infoTexts(global, live, pages = 4), "Lifts 2/2", "Lift 12")
        assertShown(infoTexts(global, live, pages = 5), "Mountain forecast", "Today", "-2° / 3°C")
    }

    @Test
    fun theCycleShowsInfoPageCountPagesThenReturnsToTheClock() {
        val global = global(allPages)
        // Expected from the list below: 1 clock + 1 details + 1 air + 2 sea + 5 mountain = 10.
        val count = infoPageCount(global, live, System.currentTimeMillis(), portrait = false)
        // Clock, details, air, sea now and day, then today, slopes, two lift sheets and the forecast.
        assertEquals(10, count)
        // After count - 1 steps the cycle is on its last page. One more step brings the clock
        // back.
        assertTrue(infoTexts(global, live, pages = count - 1).none { it == "LOCAL TIME" })
        assertShown(infoTexts(global, live, pages = count), "LOCAL TIME")
    }

    @Test
    fun mountainPartsSplitTheListsByOrientation() {
        // Writes each part as "kind index/of".
        val kinds = { portrait: Boolean -> mountainParts(mountain, portrait).map { "${it.kind} ${it.index}/${it.of}" } }
        assertEquals(listOf("TODAY 1/1", "SLOPES 1/1", "LIFTS 1/2", "LIFTS 2/2", "FORECAST 1/1"), kinds(false))
        assertEquals(listOf("TODAY 1/1", "SLOPES 1/1", "LIFTS 1/1", "FORECAST 1/1"), kinds(true))
        // A report with no stations, days or facilities gives no parts at all.
        assertEquals(emptyList<MountainPart>(), mountainParts(MountainConditionsReport(now, "winter"), portrait = false))
    }

    @Test
    fun airIndexAndPollenLevelsOutsideTheirBandsShowNoBand() {
        assertEquals(R.string.air_index_1, airIndexRes(1))
        assertEquals(R.string.air_index_6, airIndexRes(6))
        // 0, 7 and null all map to the no-index text.
        listOf(0, 7, null).forEach { assertEquals(R.string.air_no_index, airIndexRes(it)) }
        assertEquals(R.string.pollen_level_1, pollenLevelRes(1))
        assertEquals(R.string.pollen_level_4, pollenLevelRes(4))
        // Pollen levels outside 1..4 have no text: null.
        assertNull(pollenLevelRes(0))
        assertNull(pollenLevelRes(5))
    }
}
