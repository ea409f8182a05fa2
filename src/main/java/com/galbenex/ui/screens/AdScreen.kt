/*
 * Renders one playlist ad full screen. AdScreen draws the media through SmartAdMedia and shows a
 * no-media label when the path is null. It adds a gradient scrim and OfferOverlay only when the
 * item is not clean and has some offer text. SmartAdMedia sends a path to the image or video
 * branch. Each branch compares the media's orientation with the box it is laid out in, then either
 * crops to fill or fits the whole frame. The video branch owns an ExoPlayer built per path and
 * audio mode, writes the video size back into Compose state, and releases the player on disposal.
 */
package com.galbenex.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.galbenex.R
import com.galbenex.data.MediaHealth
import com.galbenex.model.AudioMode
import com.galbenex.model.PlaylistItem
import com.galbenex.radio.Radio
import com.galbenex.ui.MarkedText
import com.galbenex.ui.RadioDuck
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.isVideoPath
import com.galbenex.ui.languageFade
import com.galbenex.ui.rememberBitmap
import com.galbenex.ui.resolve
import com.galbenex.ui.safePadding
import com.galbenex.ui.t
import com.galbenex.ui.toMediaUri
import com.galbenex.ui.theme.Contrast
import com.galbenex.ui.theme.brandAccent

/**
 * An ad in the playlist. Media fills the screen; an optional offer overlay sits
 * at the bottom. The layout adapts to the screen orientation, and the overlay is
 * wrapped in burn-in protection.
 */
@Composable
fun AdScreen(item: PlaylistItem, audio: AudioMode, lang: String, bottomInset: Dp) {
    val pad = safePadding()
    // A clean item never shows the offer, even when it has text; otherwise any one of title,
    // message or badge is enough to draw the scrim and overlay.
    val hasOffer = !item.clean &&
        (item.title != null || item.message != null || item.badge != null)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Only the value "whole" forces fitting; any other fit value, including null, lets the
        // media crop when orientations match.
        SmartAdMedia(item.media, audio, Modifier.fillMaxSize(), item.fit == "whole")

        // Only a null path shows this text; an image path whose bitmap is null just leaves the
        // black background.
        if (item.media == null) {
            MarkedText(
                t(lang, R.string.no_media), Modifier.align(Alignment.Center).languageFade(),
                Color.White.copy(alpha = 0.6f),
            )
        }

        // Children of a Box draw in order, so the scrim sits above the media and below the
        // overlay; its 360dp height is fixed whatever the overlay's height.
        if (hasOffer) {
            // Legibility scrim behind the offer overlay.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(360.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)))),
            )
            OfferOverlay(
                item, lang,
                antiBurnIn(
                    Modifier.align(Alignment.BottomStart)
                        .padding(start = pad, end = pad, bottom = pad + bottomInset),
                ).languageFade(),
            )
        }

        // Sponsored label, centered at the top.
        SponsoredLabel(item, lang, Modifier.align(Alignment.TopCenter).padding(top = pad))
    }
}

@Composable
private fun SmartAdMedia(path: String?, audio: AudioMode, modifier: Modifier, whole: Boolean = false) {
    if (path == null) {
        // An empty Box still carries the caller's modifier, so the slot keeps its size.
        Box(modifier)
        return
    }
    // Every path that isVideoPath rejects is treated as an image.
    if (isVideoPath(path)) {
        SmartVideoMedia(path, audio, modifier, whole)
    } else {
        SmartImageMedia(path, modifier, whole)
    }
}

@Composable
private fun SmartImageMedia(path: String, modifier: Modifier, whole: Boolean) {
    // BoxWithConstraints exposes the slot's own maxWidth and maxHeight, so orientation is judged
    // from the space given, not the device.
    BoxWithConstraints(modifier) {
        val bitmap = rememberBitmap(path)
        if (bitmap == null) {
            Box(Modifier.fillMaxSize())
        } else if (!whole && (bitmap.height > bitmap.width) == (maxHeight > maxWidth)) {
            // Reached only when not whole and orientations match: a 1080x1920 bitmap in a
            // taller-than-wide slot gives true == true and is cropped to fill; a square bitmap
            // counts as landscape because height > width is false.
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Orientation mismatch or whole-image fit: blurred backdrop, sharp fitted image.
            Image(
                bitmap, null, Modifier.fillMaxSize().blurIfSupported(),
                contentScale = ContentScale.Crop,
            )
            // The 55% black layer dims the backdrop so the fitted copy stands out; below API 31
            // the backdrop is not blurred, so this dimming is its only treatment.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)))
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

@Composable
private fun SmartVideoMedia(path: String, audio: AudioMode, modifier: Modifier, whole: Boolean) {
    val context = LocalContext.current
    // Null until the first nonzero video size arrives; keyed on path alone, so an audio change
    // keeps the last known orientation while the player is rebuilt.
    var videoPortrait by remember(path) { mutableStateOf<Boolean?>(null) }
    // The player is keyed on path and audio. A new path or audio mode builds a new player, and the
    // old one is released by the DisposableEffect below.
    val player = remember(path, audio) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(toMediaUri(path)))
            repeatMode = Player.REPEAT_MODE_ONE
            // The clip is muted unless audio is ENABLED.
            volume = if (audio == AudioMode.ENABLED) Radio.CLIP_VOLUME else 0f
            addListener(object : Player.Listener {
                // The counter lives in this listener, so each new player, built for a new path or
                // audio mode, starts again at zero.
                var retries = 0

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Zero sizes are ignored, so the last known orientation stays in place.
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        videoPortrait = videoSize.height > videoSize.width
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Retry from the start up to three times, then report the file as failing.
                    if (retries++ < 3) {
                        // After an error the player sits idle; it rewinds to the default position,
                        // and prepare loads the item again.
                        seekToDefaultPosition()
                        prepare()
                    } else {
                        MediaHealth.playbackFailed(path)
                    }
                }

                // A rendered frame proves the file decodes; report it as played.
                override fun onRenderedFirstFrame() {
                    MediaHealth.played(path)
                }
            })
            // With REPEAT_MODE_ONE set above, the single item loops once it starts.
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on player, so a rebuilt player disposes the old effect and releases the old instance;
    // leaving composition releases the current one.
    DisposableEffect(player) { onDispose { player.release() } }
    RadioDuck(audio, player)

    BoxWithConstraints(modifier) {
        // Equal width and height count as landscape, matching the image branch.
        val screenPortrait = maxHeight > maxWidth
        // Example: a 1920x1080 video on a 1080x1920 screen is mismatched, so it is fitted whole on
        // black: a player renders to one surface, so there is no second, zoomed backdrop view.
        // While the orientation is unknown, only "whole" forces this layout.
        val mismatched = whole || (videoPortrait != null && videoPortrait != screenPortrait)
        // The factory only runs when the view is created, so update re-attaches the current
        // player, which matters once a path or audio change builds a new ExoPlayer.
        AndroidView(
            factory = { ctx ->
                videoView(
                    ctx, player,
                    if (mismatched) AspectRatioFrameLayout.RESIZE_MODE_FIT
                    else AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                )
            },
            modifier = Modifier.fillMaxSize(),
            // The factory runs once; update re-applies the resize mode when the mismatch flips.
            update = { view ->
                view.player = player
                view.resizeMode = if (mismatched) {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            },
        )
    }
}

private val BLUR_RADIUS = 28.dp

/**
 * Compose's blur modifier only renders from API 31; below that the image is returned unchanged.
 */
private fun Modifier.blurIfSupported(): Modifier =
    if (Build.VERSION.SDK_INT >= 31) blur(BLUR_RADIUS) else this

private fun videoView(context: Context, player: ExoPlayer, resizeMode: Int): PlayerView =
    PlayerView(context).apply {
        // No playback controls are shown; the view only renders frames.
        useController = false
        this.resizeMode = resizeMode
        this.player = player
    }

@Composable
private fun OfferOverlay(item: PlaylistItem, lang: String, modifier: Modifier = Modifier) {
    // This uses the device configuration, not the slot size, unlike the media branches.
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT

    if (portrait) {
        // The column adds 12dp of bottom padding on top of the caller's padding.
        Column(
            modifier = modifier.padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The badge string is shown as given, while title and message go through resolve with
            // lang.
            item.badge?.let {
                Box(
                    Modifier.size(96.dp).background(brandAccent(), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    MarkedText(it, color = Contrast.onColor(brandAccent()), fontSize = 30.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                }
            }
            item.title?.let {
                // In portrait the title is capped at three lines and the message at four, with
                // ellipsis beyond.
                MarkedText(
                    resolve(it, lang), color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.SemiBold, lineHeight = 43.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 3,
                )
            }
            item.message?.let {
                MarkedText(
                    resolve(it, lang), color = Color.White.copy(alpha = 0.9f), fontSize = 20.sp, lineHeight = 25.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 4,
                )
            }
        }
    } else {
        // In landscape the badge sits left of a column holding title and message, centered
        // vertically; the fonts are larger but the line caps are lower, two and three.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            item.badge?.let {
                Box(
                    Modifier.size(104.dp).background(brandAccent(), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The landscape badge is slightly larger than the portrait one, at 104dp and
                    // 32sp bold against 96dp and 30sp semibold.
                    MarkedText(it, color = Contrast.onColor(brandAccent()), fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item.title?.let {
                    MarkedText(
                        resolve(it, lang), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 2,
                    )
                }
                item.message?.let {
                    MarkedText(
                        resolve(it, lang), color = Color.White.copy(alpha = 0.9f), fontSize = 24.sp, lineHeight = 30.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 3,
                    )
                }
            }
        }
    }
}
