package com.galbenex.model

import kotlinx.serialization.Serializable

/**
 * Global fallback settings with per-screen overrides.
 *
 *  - [stopAt]: epoch-ms UTC at which the display stops. `null` = run indefinitely.
 *  - [screenDuration]: seconds each info panel is shown (default 10).
 *  - [theme]: dark (default) or light.
 *  - [configPollSeconds]: how often the app re-fetches its config. Defaults to 60.
 *  - [sensorHardExpireSeconds]: a sensor whose last reading is older than this is taken off the
 *    screens; until then it's only flagged stale. Default 24 hours.
 *  - [weather]: weather screen settings; null when there is no weather screen.
 *  - [worldClocks]/[ticker]/[logo]/[infoBackground]/[infoBackgrounds]: optional clocks, scrolling
 *    ticker, logo (placed by [logoPosition], drawn with [logoOverlayOpacity]) and the information
 *    backgrounds. For backward compatibility, if [infoBackgrounds] is empty, a one-element list is
 *    built from [infoBackground].
 */
@Serializable
data class GlobalConfig(
    val stopAt: Long? = null,
    val screenDuration: Int = 10,
    val theme: ThemeMode = ThemeMode.DARK,
    val audio: AudioMode = AudioMode.MUTE,
    val logoPosition: LogoPosition = LogoPosition.TOP_LEFT,
    /** 0.0 (invisible) – 1.0 (fully opaque) opacity of the logo overlay. */
    val logoOverlayOpacity: Double = 0.4,
    /** Seconds after which a sensor's latest reading is flagged stale. Default 15 minutes. */
    val staleAfterSeconds: Int = 15 * 60,
    val configPollSeconds: Int = 60,
    /** Seconds after which a sensor with no newer data is dropped off the screens. Default 24 h. */
    val sensorHardExpireSeconds: Int = 24 * 60 * 60,
    /** How sensor and media freshness markers are shown. */
    val stateIndicators: StateIndicators = StateIndicators.ICON,
    val iotPollInterval: Int = 60,
    /** IANA zone id for the station clock (e.g. "America/Los_Angeles"). */
    val timezone: String? = null,
    val units: UnitsConfig = UnitsConfig(),
    val weather: WeatherConfig? = null,
    val worldClocks: List<WorldClock> = emptyList(),
    val ticker: TickerConfig? = null,
    /** A single logo path. */
    val logo: String? = null,
    val infoBackground: String? = null,
    val infoBackgrounds: List<String> = emptyList(),
    val demo: DemoConfig? = null,
    val languages: LanguageConfig = LanguageConfig(),
    /** Optional sensor origin override. */
    val sensorApi: SensorApiConfig? = null,
    /** Weather background inventory: city -> weather key -> image path. The "default" entry is
     *  used for any city without a matching image. */
    val weatherBackgrounds: Map<String, Map<String, String>> = emptyMap(),
    val playlist: PlaylistSettings? = null,
    /** Per-widget overrides keyed by panel id (e.g. "sensor_dashboard"). */
    val widgets: Map<String, WidgetEntry> = emptyMap(),
    /** Operator brand colour override; null keeps the built-in brand theme. */
    val brand: BrandColors? = null,
) {
    /** Every info background plus every weather background image, without duplicates. */
    val allInfoMedia: List<String>
        get() = (allInfoBackgrounds + weatherBackgrounds.values.flatMap { it.values }).distinct()

    /**
     * Background image for [city] (matched case-insensitively) and weather [icon], falling back to
     * the "default" city entry; tries each fallback weather key in order.
     */
    fun weatherBackgroundFor(city: String?, icon: String?): String? {
        // With no icon or no inventory there is nothing to match, so skip building candidates.
        if (icon == null || weatherBackgrounds.isEmpty()) return null
        // Keys are tried in the order weatherFallbacks returns them.
        val candidates = weatherFallbacks(canonicalWeather(icon))
        // City match first, then "default"; listOfNotNull drops whichever is absent. A null city
        // matches no key, so only "default" is searched.
        val maps = listOfNotNull(
            weatherBackgrounds.entries.firstOrNull { it.key.equals(city, ignoreCase = true) }?.value,
            weatherBackgrounds["default"],
        )
        // Maps are the outer loop, so any key in the city's own map beats even the first key in
        // "default".
        for (map in maps) {
            for (c in candidates) {
                // The first hit wins; later keys and maps are not consulted.
                map[c]?.let { return it }
            }
        }
        // Neither the city map nor "default" has any candidate key.
        return null
    }

    /**
     * A non-empty infoBackgrounds wins outright and infoBackground is then ignored; with neither
     * set, this is empty.
     */
    val allInfoBackgrounds: List<String>
        get() = infoBackgrounds.ifEmpty { listOfNotNull(infoBackground) }

    /** Background for the [showing]-th info slide, cycling through [allInfoBackgrounds]. */
    fun infoBackgroundAt(showing: Int): String? =
        allInfoBackgrounds.let { if (it.isEmpty()) null else it[Math.floorMod(showing, it.size)] }
}
