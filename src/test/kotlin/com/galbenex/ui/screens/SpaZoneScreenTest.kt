/*
 * Renders SpaZoneScreen for a pool zone in landscape under Robolectric, with live sensor readings
 * supplied through LocalLiveData. It checks the texts shown, then changes the audio mode and
 * checks the background video's volume. The audio mode is held in Compose state, so changing it
 * after the first check recomposes the same screen in place.
 */
package com.galbenex.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import com.galbenex.composeScreen
import com.galbenex.data.LiveDataState
import com.galbenex.data.LiveSensor
import com.galbenex.model.AudioMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.MetricType
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneNotice
import com.galbenex.model.ZoneStatus
import com.galbenex.model.ZoneType
import com.galbenex.screenTexts
import com.galbenex.ui.LocalLiveData
import com.galbenex.views
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SpaZoneScreenTest {
    @Test
    @Config(qualifiers = "land")
    fun zoneShowsNameStatusNoticeAndItsLiveMetrics() {
        val zone = ZoneConfig(
            name = LocalizedText("Басейн", "Pool"), subtitle = LocalizedText(en = "Heated outdoor pool"),
            type = ZoneType.POOL, sensorId = "s1", status = ZoneStatus.OPEN,
            visibleMetrics = listOf(MetricType.WATER_TEMP, MetricType.AIR_TEMP, MetricType.HUMIDITY),
            notice = ZoneNotice(LocalizedText(en = "Lifeguard on duty")), backgroundMedia = "/data/spa/pool.mp4",
        )
        val now = System.currentTimeMillis()
        // The sensor reports water and air temperature but no humidity. The expected texts
        // therefore show 27.46 rounded to "27.5°C", 30.0 as "30°C" with no decimal, and "--%" for
        // the missing humidity.
        val live = LiveDataState(sensors = mapOf("s1" to LiveSensor(mapOf(MetricType.WATER_TEMP to 27.46, MetricType.AIR_TEMP to 30.0), now, now)))
        val audio = mutableStateOf(AudioMode.ENABLED)
        val screen = composeScreen {
            CompositionLocalProvider(LocalLiveData provides live) {
                SpaZoneScreen(zone, GlobalConfig(), "en", audio.value, 0.dp, "pool")
            }
        }
        // The screen shows "POOL" in capitals even though the English name is "Pool". Non-breaking
        // spaces are turned into plain ones so that the expected strings can be written with
        // ordinary spaces.
        assertEquals(
            listOf("POOL", "Heated outdoor pool", "Open", "Lifeguard on duty", "Water", "27.5°C", "Air", "30°C", "Humidity", "--%"),
            screen.screenTexts().map { it.replace('\u00A0', ' ') },
        )
        // Turning the venue audio off mutes the background clip that keeps playing.
        audio.value = AudioMode.MUTE
        // Runs the main looper for 100 ms so the change of audio mode reaches the player before
        // its volume is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // There must be exactly one PlayerView on the screen, and its player must exist.
        assertEquals(0f, screen.views().filterIsInstance<PlayerView>().single().player!!.volume)
    }
}
