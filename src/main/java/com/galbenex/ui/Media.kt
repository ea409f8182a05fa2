package com.galbenex.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.galbenex.BuildConfig
import com.galbenex.data.MediaHealth
import com.galbenex.model.AudioMode
import com.galbenex.radio.Radio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

private const val ASSET_PREFIX = "asset:"

private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "mov", "m4v", "3gp")

/** Strip a query string before reading the extension, so URLs behave like paths. */
fun isVideoPath(path: String): Boolean =
    path.substringBefore('?').substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS

/**
 * Local paths go through file://, asset paths through asset:///, and
 * network URLs load ONLY in debug builds; release builds map them to
 * Uri.EMPTY.
 */
fun toMediaUri(path: String): Uri = when {
    path.startsWith(ASSET_PREFIX) -> Uri.parse("asset:///" + path.removePrefix(ASSET_PREFIX).trimStart('/'))
    path.startsWith("http://") || path.startsWith("https://") ->
        if (BuildConfig.DEBUG) Uri.parse(path) else Uri.EMPTY
    else -> Uri.fromFile(File(path))
}

/**
 * Decode an asset or local image in two passes: bounds first, then a
 * sampled decode that never exceeds [MAX_DECODE_SIDE] px per side, scaled
 * from the actual dimensions. Any failure yields null instead of throwing.
 */
private const val MAX_DECODE_SIDE = 2048
private val bitmapCache = LruCache<String, ImageBitmap>(5)

private fun loadBitmap(context: Context, path: String): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openStream(path, context).use { BitmapFactory.decodeStream(it, null, bounds) }
    BitmapFactory.Options()
        .apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_DECODE_SIDE) }
        .let { options ->
            openStream(path, context).use { BitmapFactory.decodeStream(it, null, options)?.asImageBitmap() }
        }
}.getOrNull()

private fun openStream(path: String, context: Context) = when {
    path.startsWith(ASSET_PREFIX) -> context.assets.open(path.removePrefix(ASSET_PREFIX).trimStart('/'))
    else -> FileInputStream(File(path))
}

/**
 * Smallest power-of-two sample size that keeps [width]x[height] at or under
 * [maxSide] px per side.
 */
fun sampleSize(width: Int, height: Int, maxSide: Int): Int {
    var size = 1
    while (maxOf(width, height) / size > maxSide) size *= 2
    return size
}

/** Decode [path] through the LRU cache; failures are not cached. */
internal fun cachedBitmap(context: Context, path: String): ImageBitmap? =
    bitmapCache.get(path) ?: loadBitmap(context, path)?.also { bitmapCache.put(path, it) }

/**
 * Warm the decode cache for [path] on the IO dispatcher. Videos and
 * already-cached images are skipped.
 */
suspend fun prefetchMedia(context: Context, path: String) {
    if (!isVideoPath(path) && bitmapCache.get(path) == null) {
        withContext(Dispatchers.IO) { cachedBitmap(context, path) }
    }
}

@Composable
fun rememberBitmap(path: String): ImageBitmap? {
    val context = LocalContext.current
    return produceState(bitmapCache[path], path) {
        if (value == null) value = withContext(Dispatchers.IO) { cachedBitmap(context, path) }
    }.value
}

/**
 * Full-bleed media: video surface for video paths, center-cropped image
 * for stills, empty Box when there is no path or the still isn't decoded yet.
 */
@Composable
fun MediaBackground(source: String?, audio: AudioMode, modifier: Modifier = Modifier) {
    when {
        source == null -> Box(modifier)
        isVideoPath(source) -> VideoSurface(source, audio, modifier)
        else -> {
            val bitmap = rememberBitmap(source)
            if (bitmap != null) {
                Image(bitmap, null, modifier, contentScale = ContentScale.Crop)
            } else {
                Box(modifier)
            }
        }
    }
}

/**
 * Duck the radio ([Radio]) while a clip with sound plays, keyed on whether
 * the player has an audio track ([Tracks.containsType]). Outside
 * AudioMode.ENABLED no listener is registered and the radio is untouched.
 */
@Composable
fun RadioDuck(audio: AudioMode, player: Player) {
    if (audio != AudioMode.ENABLED) return
    val hasAudioTrack = remember(player) { mutableStateOf(player.currentTracks.containsType(C.TRACK_TYPE_AUDIO)) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                hasAudioTrack.value = tracks.containsType(C.TRACK_TYPE_AUDIO)
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    if (!Radio.ducks(audio, hasAudioTrack.value)) return
    DisposableEffect(player) {
        Radio.clipWithSoundStarted()
        onDispose { Radio.clipWithSoundEnded() }
    }
}

/**
 * Looping video surface: one ExoPlayer per path and audio mode, released on dispose.
 * Playback failure and first frame are reported to [MediaHealth] by [path].
 */
@Composable
fun VideoSurface(path: String, audio: AudioMode, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val player = remember(path, audio) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(toMediaUri(path)))
            repeatMode = Player.REPEAT_MODE_ONE
            // low volume when venue audio is enabled, muted otherwise
            @Suppress("DEPRECATION")
            volume = if (audio == AudioMode.ENABLED) Radio.CLIP_VOLUME else 0f
            addListener(object : Player.Listener {
                var retries = 0
                override fun onPlayerError(error: PlaybackException) {
                    // Retry up to 3 times from the default position, then report.
                    if (retries++ < 3) {
                        seekToDefaultPosition()
                        prepare()
                    } else {
                        MediaHealth.playbackFailed(path)
                    }
                }

                override fun onRenderedFirstFrame() = MediaHealth.played(path)
            })
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    RadioDuck(audio, player)
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                this.player = player
            }
        },
        modifier = modifier,
        update = { it.player = player },
    )
}
