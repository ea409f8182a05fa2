package com.galbenex.radio

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

private const val TAG = "Radio"

/** Plays the configured stream. Ducks for sound clips, recovers from outages,
 *  and yields the output while the app is backgrounded. */
@Composable
fun RadioHost() {
    val settings by Radio.settings.collectAsState()
    val s = settings ?: run {
        // With no settings no player is created, and the state is reported once as OFF.
        LaunchedEffect(Unit) { Radio.report(RadioState.OFF) }
        return
    }
    val context = LocalContext.current

    // A fresh player for every station this device is meant to hear.
    val url = s.url
    var failures by remember(url) { mutableIntStateOf(0) }
    // Counts entries into buffering; keys the stall watchdog so each one restarts it.
    var stalls by remember(url) { mutableIntStateOf(0) }
    var buffering by remember(url) { mutableStateOf(false) }
    val player = remember(url) {
        // The false passed with the audio attributes means the player does not request or react to
        // audio focus itself.
        ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                false,
            )
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(s.url))
                // Starting silent lets the volume effect fade in from 0 to the target level
                // instead of opening at full volume.
                volume = 0f
                playWhenReady = true
            }
    }

    DisposableEffect(player) {
        Radio.report(RadioState.CONNECTING)
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                buffering = state == Player.STATE_BUFFERING
                // This callback fires only on a state change, so each BUFFERING call is a new
                // entry.
                if (buffering) stalls++
                when (state) {
                    // READY alone counts as playing only when playback was requested. Zeroing
                    // failures ends any pending retry.
                    Player.STATE_READY -> if (player.isPlaying || player.playWhenReady) {
                        failures = 0
                        Radio.report(RadioState.PLAYING)
                    }
                    // A live stream that ended counts as a failure.
                    Player.STATE_ENDED -> failures++
                    // While recovering, leave the RETRYING state visible.
                    Player.STATE_BUFFERING -> if (failures == 0) {
                        Radio.report(RadioState.CONNECTING)
                    }
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "stream ${s.station} failed: ${error.errorCodeName}")
                failures++
            }
        }
        player.addListener(listener)
        player.prepare()
        Log.i(TAG, "playing ${s.station} ${s.url}")
        onDispose {
            player.removeListener(listener)
            // Keyed on the player, so a url change releases the old player and reports OFF.
            player.release()
            Radio.report(RadioState.OFF)
        }
    }

    var inBackground by remember(url) { mutableStateOf(false) }

    // Recover from a dropped stream after a backoff. Cancelled by the next
    // failure, so attempts never overlap. Held while backgrounded.
    LaunchedEffect(player, failures, inBackground) {
        if (failures > 0 && !inBackground) {
            Radio.report(RadioState.RETRYING, failures)
            delay(Radio.retryDelayMs(failures))
            Log.i(TAG, "reconnecting ${s.station}, attempt $failures")
            // Stop first so prepare() starts the source afresh.
            player.stop()
            player.prepare()
            player.play()
        }
    }

    // Treat buffering that lasts 20 s as a failure. Keyed on the stall count so
    // every new buffering spell restarts the timer.
    LaunchedEffect(player, stalls, buffering, inBackground) {
        if (buffering && !inBackground) {
            delay(Radio.STALL_MS)
            Log.w(TAG, "stream ${s.station} stalled for 20 s")
            // Clearing the flag first stops this watchdog from re-arming until the player next
            // enters buffering.
            buffering = false
            // Route it through the normal failure path so the reconnect effect picks it up.
            failures++
        }
    }

    // Duck for sound clips and restore afterwards. The relaunch cancels a ramp that
    // is still running.
    val clips by Radio.soundClips.collectAsState()
    val target = Radio.targetVolume(s, clips)
    LaunchedEffect(player, target) {
        val from = player.volume
        val steps = 12
        for (i in 1..steps) {
            // Linear ramp of 12 steps, 50 ms each, over 600 ms. From 0 to 0.8, step 6 sets 0.4.
            player.volume = from + (target - from) * i / steps
            delay(Radio.FADE_MS / steps)
        }
    }

    // Stop the stream while the app is in the background and reconnect on return.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, player) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_STOP -> {
                    // Set before stop() so the retry and stall effects stay idle while stopped.
                    inBackground = true
                    player.stop()
                    Radio.report(RadioState.PAUSED)
                }
                Lifecycle.Event.ON_START -> if (inBackground) {
                    inBackground = false
                    // Resetting here keeps a stale retry from running on top of the fresh prepare
                    // below.
                    failures = 0
                    Radio.report(RadioState.CONNECTING)
                    player.prepare()
                    player.play()
                }
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
}
