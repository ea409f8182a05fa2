package com.galbenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galbenex.R
import com.galbenex.radio.RadioHost
import com.galbenex.showcase.ContentValidity
import com.galbenex.ui.theme.GalbeNexTheme

/**
 * The screen: content (or an end-condition / urgent screen) stacked over the themed background,
 * with the radio, pairing card and paired banner above it, then the info panel and the phone notice.
 */
@Composable
fun VenueApp(viewModel: ConfigViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val pairingCode by viewModel.pairingCode.collectAsStateWithLifecycle()
    val infoVisible by viewModel.infoVisible.collectAsStateWithLifecycle()
    val sync by viewModel.sync.collectAsStateWithLifecycle()
    val infoPage by viewModel.infoPage.collectAsStateWithLifecycle()
    val pairedNotice by viewModel.pairedNotice.collectAsStateWithLifecycle()
    val phoneNotice by viewModel.phoneNotice.collectAsStateWithLifecycle()
    val trialEnded by viewModel.trialEnded.collectAsStateWithLifecycle()
    val lastContact by viewModel.lastContactMs.collectAsStateWithLifecycle()
    val urgent by UrgentNotice.message.collectAsStateWithLifecycle()
    // Server clock offset, applied to the stop and urgent checks.
    val serverOffset by com.galbenex.data.Diagnostics.serverOffsetMs.collectAsStateWithLifecycle()

    // Wall-clock tick every 30 s so the stop state is re-evaluated without a fresh poll.
    val stopClock by produceState(initialValue = System.currentTimeMillis()) {
        // A stop time or urgent window can take up to 30 s to show, because the clock only
        // advances on this tick.
        while (true) {
            kotlinx.coroutines.delay(30_000)
            value = System.currentTimeMillis()
        }
    }

    // The player-info overlay is transient: it auto-hides after 2 min.
    LaunchedEffect(infoVisible) {
        // Keyed on infoVisible, so hiding the overlay cancels the pending delay, and showing it
        // again starts a fresh 2 min timer.
        if (infoVisible) {
            kotlinx.coroutines.delay(INFO_AUTO_HIDE_MS)
            viewModel.hideInfo()
        }
    }

    // Auto theme follows the venue's own time zone, falling back to the device's.
    val venueZone = remember(
        (state as? ConfigState.Ready)?.config?.global?.timezone,
    ) {
        (state as? ConfigState.Ready)?.config?.global?.let(ContentValidity::zoneOf)
            ?: java.time.ZoneId.systemDefault()
    }
    // Keyed on venueZone, so a timezone change restarts the loop with the new zone. The hour is
    // re-read every minute, so the Auto theme flips within a minute of the boundary.
    val hour by produceState(initialValue = java.time.LocalTime.now(venueZone).hour, venueZone) {
        while (true) {
            value = java.time.LocalTime.now(venueZone).hour
            kotlinx.coroutines.delay(60_000)
        }
    }
    // Until config is ready, the screen renders dark.
    val preferredTheme = (state as? ConfigState.Ready)?.config?.global?.theme
        ?: com.galbenex.model.ThemeMode.DARK
    val resolvedDark = when (preferredTheme) {
        com.galbenex.model.ThemeMode.DARK -> true
        com.galbenex.model.ThemeMode.LIGHT -> false
        // Example: hour 18 (18:59) renders light, while hours 19 and 6 render dark.
        com.galbenex.model.ThemeMode.AUTO -> hour !in DAY_HOURS
    }

    // Whether the last press came from a mouse; handed to the view model with each tap.
    val lastPressWasMouse = remember { booleanArrayOf(false) }

    GalbeNexTheme(dark = resolvedDark) {
        Surface(
            Modifier
                .fillMaxSize()
                // Record where the press came from (Initial pass = before the tap/long-press
                // gestures below consume it) so detectTapGestures can tell touch from mouse.
                .pointerInput(Unit) {
                    // This loop only observes and never consumes, so the detector below still sees
                    // every change. With several pointers down at once, only the first new press
                    // counts.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val down = event.changes.firstOrNull { it.changedToDown() }
                            if (down != null) lastPressWasMouse[0] = down.type == PointerType.Mouse
                        }
                    }
                }
                // One detector holds both gestures: a long press toggles the player-info
                // overlay, a tap goes to the view model together with the pointer type.
                .pointerInput(viewModel) {
                    // The Initial pass runs before this detector's Main pass, so the pointer-type
                    // flag is already set when onTap reads it. Keying on viewModel restarts the
                    // detector if the view model instance changes.
                    detectTapGestures(
                        onTap = { viewModel.onScreenTap(mouse = lastPressWasMouse[0]) },
                        onLongPress = { viewModel.toggleInfo() },
                    )
                },
            color = MaterialTheme.colorScheme.background,
        ) {
            when (val s = state) {
                // While loading, the screen is an empty box on the themed background, and taps and
                // long presses still reach the detectors.
                ConfigState.Loading -> Box(Modifier.fillMaxSize())
                is ConfigState.Ready -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // End conditions override the screen, highest first; the stop schedule
                        // is checked against the server-corrected clock.
                        val stopState = PlatformStop.state(
                            stopAt = s.config.global.stopAt,
                            lastContactMs = lastContact,
                            paired = sync.status?.deviceId != null,
                            deviceNowMs = stopClock,
                            serverOffsetMs = serverOffset ?: 0L,
                        )
                        // This is the first configured language, or "en" when none are configured.
                        val langTag = configuredLanguages(s.config.global).firstOrNull() ?: "en"
                        // Branch order is priority: an ended trial hides everything, then a venue
                        // stop, then a long offline spell, then an urgent notice; the playlist
                        // shows only when none of these apply.
                        when {
                            // The `!!` is needed because a delegated `by` property cannot be
                            // smart-cast after the null check.
                            trialEnded != null -> TrialEndedCard(trialEnded!!)
                            stopState == PlatformStop.State.VENUE_STOPPED -> VenueStoppedScreen(langTag)
                            stopState == PlatformStop.State.OFFLINE_TOO_LONG -> ConnectDisplayScreen(langTag)
                            // Urgent override while its window is on, on the server-corrected clock.
                            UrgentNotice.isOn(urgent, stopClock + (serverOffset ?: 0L)) ->
                                UrgentOverlay(UrgentNotice.lines(urgent!!, configuredLanguages(s.config.global)))
                            else -> PlaylistHost(s.config, viewModel.watchdog)
                        }
                        // The continuous radio plays in its own host under the content; it is off
                        // once the trial has ended or the platform stops the display.
                        if (trialEnded == null && stopState == PlatformStop.State.NONE) {
                            RadioHost()
                        }
                        // These are drawn after the content in the same Box, so the pairing card
                        // and banner sit on top of it.
                        pairingCode?.let { code ->
                            // The pairing card shows the key fingerprint so the operator can verify it.
                            PairingCard(
                                code = code,
                                cmsAddress = sync.status?.serverUrl.orEmpty(),
                                fingerprint = sync.keyFingerprint,
                            )
                        }
                        pairedNotice?.let { PairedBanner(it) }
                    }
                }
            }
            // This sits outside the state `when`, so the info panel can open during Loading, with
            // a null config and load error.
            if (infoVisible) {
                DeviceInfoPanel(
                    status = sync,
                    config = (state as? ConfigState.Ready)?.config,
                    loadError = (state as? ConfigState.Ready)?.loadError,
                    pageIndex = infoPage,
                    onConnect = viewModel::connect,
                )
            }
            // Phone notice overlay; a click anywhere on it dismisses it.
            if (phoneNotice) PhoneNotice(onClose = viewModel::dismissPhoneNotice)
        }
    }
}

/** Full-screen notice card; a click anywhere closes it. */
@Composable
private fun PhoneNotice(onClose: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding is margin outside the rounded card; the inner padding is spacing
        // inside its background.
        Column(
            Modifier
                .padding(24.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF14181F))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.phone_notice_title),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            Text(
                stringResource(R.string.phone_notice_body),
                fontSize = 16.sp,
                color = Color(0xFFDDE2EA),
            )
            Text(
                stringResource(R.string.phone_notice_close),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF10AC84),
            )
        }
    }
}

/** Close (auto-hide) the player-info overlay after this long. */
private const val INFO_AUTO_HIDE_MS = 120_000L

/** Venue-local hours rendered in light under the Auto theme (07:00–18:59). */
private val DAY_HOURS = 7..18
