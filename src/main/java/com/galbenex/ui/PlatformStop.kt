package com.galbenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R

/**
 * Decides whether the display should stop: either the venue's scheduled
 * stop time has passed, or a paired display has had no contact for
 * [OFFLINE_LIMIT_MS].
 */
object PlatformStop {

    /** Two weeks without contact. */
    const val OFFLINE_LIMIT_MS: Long = 14L * 24L * 60L * 60L * 1000L // 1209600000L

    /**
     * When both conditions hold, state() returns VENUE_STOPPED because the stop time is checked
     * first.
     */
    enum class State { NONE, VENUE_STOPPED, OFFLINE_TOO_LONG }

    /**
     * @param stopAt configured stop moment, epoch ms, or null
     * @param lastContactMs last contact time, epoch ms, or null
     * @param paired whether the display is paired
     * @param deviceNowMs wall time, epoch ms (this device's own clock)
     * @param serverOffsetMs ms to add to [deviceNowMs] to reach server time
     */
    fun state(
        stopAt: Long?, lastContactMs: Long?, paired: Boolean,
        deviceNowMs: Long, serverOffsetMs: Long,
    ): State {
        // The stop time is compared in server time: device clock plus the server offset.
        if (stopAt != null && deviceNowMs + serverOffsetMs >= stopAt) return State.VENUE_STOPPED
        // Unpaired displays, or ones with no recorded contact, are never stopped for silence.
        if (paired && lastContactMs != null) {
            // Silence is measured on the device clock alone, without the offset.
            val silence = deviceNowMs - lastContactMs
            // Exactly OFFLINE_LIMIT_MS of silence already counts; a clock behind lastContactMs
            // gives negative silence and never triggers.
            if (silence >= OFFLINE_LIMIT_MS) return State.OFFLINE_TOO_LONG
        }
        return State.NONE
    }
}

/**
 * Shared by both screens so the stopped and offline states keep the same dark backdrop.
 */
private val StopBackground =
    Brush.verticalGradient(listOf(Color(0xFF0B0E13), Color(0xFF1C2530)))
private val Brand = Color(0xFFFF9F43)

@Composable
fun VenueStoppedScreen(lang: String) {
    Box(Modifier.fillMaxSize().background(StopBackground), contentAlignment = Alignment.Center) {
        // The 900.dp cap keeps centred lines short on wide displays, and the padding keeps text
        // off the edges on narrow ones.
        Column(
            antiBurnIn(Modifier.widthIn(max = 900.dp).padding(40.dp)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The brand name is a literal, not looked up through t(), so it reads the same in
            // every language.
            Text(
                "NORVANTI\u2122",
                color = Brand, fontSize = 72.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 10.sp, textAlign = TextAlign.Center,
            )
            Text(
                t(lang, R.string.stop_brand_line),
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 42.sp,
            )
            Text(
                t(lang, R.string.stop_brand_more),
                color = Color(0xFFB0B8C4),
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )
            // The 24.dp top padding adds to the 18.dp column spacing, giving a 42.dp gap that sets
            // this status line apart.
            Text(
                t(lang, R.string.stop_unavailable),
                modifier = Modifier.padding(top = 24.dp),
                color = Color(0xFF7D8794),
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Uses the same background and width cap as VenueStoppedScreen, with only a title and body.
 */
@Composable
fun ConnectDisplayScreen(lang: String) {
    Box(Modifier.fillMaxSize().background(StopBackground), contentAlignment = Alignment.Center) {
        Column(
            antiBurnIn(Modifier.widthIn(max = 900.dp).padding(40.dp)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                t(lang, R.string.stop_offline_title),
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp,
            )
            Text(
                t(lang, R.string.stop_offline_body),
                color = Color(0xFFB0B8C4),
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )
        }
    }
}
