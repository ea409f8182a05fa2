package com.galbenex.ui

import androidx.compose.runtime.DisposableEffectResult
import com.galbenex.pop.PopLog

// Disposal hook for PlaylistHost: ends the current frame in PopLog.
class PlaylistHostDisposable : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        PopLog.frameEnded()
    }
}
