/*
 * Composes AdScreen and checks what it renders. An image ad shows its badge, title, message and
 * sponsored label in the language it is given, with no player. A video ad gets exactly one
 * PlayerView, whose player volume follows the audio mode as it changes.
 */
package com.galbenex.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import com.galbenex.composeScreen
import com.galbenex.model.AudioMode
import com.galbenex.model.LocalizedText
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.screenTexts
import com.galbenex.views
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdScreenTest {
    @Test
    fun imageAdShowsItsOfferAndSponsoredLabelInTheSlotLanguage() {
        val item = PlaylistItem(
            ScreenType.AD, media = "/data/ads/summer.jpg", badge = "-20%", sponsored = true,
            title = LocalizedText("Лятна оферта", "Summer offer"),
            message = LocalizedText("Две за **една**", "Two for one"),
        )
        val screen = composeScreen { AdScreen(item, AudioMode.MUTE, "bg", 0.dp) }
        // The ** marks around "една" are not shown as text, and the sponsored label appears in
        // Bulgarian. Non-breaking spaces are turned into plain ones before the comparison.
        assertEquals(
            listOf("-20%", "Лятна оферта", "Две за една", "Реклама"),
            screen.screenTexts().map { it.replace('\u00A0', ' ') },
        )
        assertEquals(0, screen.views().count { it is PlayerView })
    }

    @Test
    fun videoAdPlaysInOnePlayerViewEvenWhenFittedWhole() {
        // The upper-case .MP4 extension still counts as video, and clean = true leaves no text on
        // screen.
        val item = PlaylistItem(ScreenType.AD, media = "/data/ads/clip.MP4", fit = "whole", clean = true)
        // The audio mode is held in state, so changing it recomposes the same screen instead of
        // building a new one.
        val audio = mutableStateOf(AudioMode.ENABLED)
        val screen = composeScreen { AdScreen(item, audio.value, "en", 0.dp) }
        assertNotNull(screen.views().filterIsInstance<PlayerView>().single().player)
        assertEquals(emptyList<String>(), screen.screenTexts())
        // Turning the venue audio off mutes the clip that keeps playing.
        audio.value = AudioMode.MUTE
        // One 100 ms idle lets the recomposition apply the new mode to the player that is already
        // running.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(0f, screen.views().filterIsInstance<PlayerView>().single().player!!.volume)
    }
}
