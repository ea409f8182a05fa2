package com.galbenex.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the video player when the effect leaves composition.
 */
class AdScreenKtSmartVideoMediaOnDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    /**
     * The player must not be used after release.
     */
    override fun dispose() {
        player.release()
    }
}
