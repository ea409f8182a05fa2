package com.galbenex.ui

import com.galbenex.model.VenueConfig

/** What the display is currently showing; the root renders from this alone. */
sealed interface ConfigState {
    /** The config has not been loaded yet. */
    data object Loading : ConfigState

    /**
     * A config is available.
     *
     * [loadError] carries the load failure, if there was one.
     */
    data class Ready(val config: VenueConfig, val loadError: String? = null) :
        ConfigState
}
