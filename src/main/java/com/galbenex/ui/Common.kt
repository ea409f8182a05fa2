/*
 * Shared Compose helpers for the display screens. They pick and rotate the render language,
 * resolve localized text and string resources, shift static content against burn-in, gather live
 * venue data, and draw card and logo chrome. For language, configuredLanguages filters the global
 * selection, languagesOf narrows it per playlist item, and languageAtElapsed maps a clock second
 * to one entry, which rememberLanguage re-reads on a timer. rememberLiveData owns one
 * LiveDataState that several config-keyed effects update, each copying in only its own fields. The
 * burn-in step comes from the wall clock alone, so every caller picks the same offset without
 * shared state.
 */
package com.galbenex.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.data.Diagnostics
import com.galbenex.data.LanSources
import com.galbenex.data.LiveDataState
import com.galbenex.data.LivePoller
import com.galbenex.data.SecretsStore
import com.galbenex.data.SourceHealthReporter
import com.galbenex.data.SourceHealthTracker
import com.galbenex.data.SourceSecret
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.LogoPosition
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ScreenType
import com.galbenex.model.VenueConfig
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.DeviceRequestAuth
import com.galbenex.sync.HttpSyncTransport
import com.galbenex.sync.PrefsSyncStore
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Readers with no provider above them get LiveDataState.EMPTY; as a dynamic local, only
 * composables that read it recompose when the provided value changes.
 */
val LocalLiveData = compositionLocalOf { LiveDataState.EMPTY }

/**
 * Holds a State object rather than a plain Float, so the provider can stay the same while its
 * value animates; readers take .value at draw time. The default is a fixed 1f, which means fully
 * opaque.
 */
val LocalLanguageFade: ProvidableCompositionLocal<State<Float>> =
    staticCompositionLocalOf { mutableStateOf(1f) }

/**
 * Returns the same 25 dp on every call; VenueLogo uses it as the inset from the screen edge.
 */
@Composable
fun safePadding(): Dp = 25.dp

/**
 * Every language list in this file is filtered against this set or falls back into it. Kotlin's
 * setOf keeps insertion order, so "all" rotations and external screens append bg before en.
 */
val SUPPORTED_LANGUAGES = setOf("bg", "en")

fun configuredLanguages(global: GlobalConfig, deviceLanguage: String = Locale.getDefault().language): List<String> {
    // Lowercases, drops unsupported codes and removes duplicates while keeping first-seen order,
    // e.g. ["EN", "fr", "en", "bg"] gives ["en", "bg"].
    val selected = global.languages.selected
        .map { it.lowercase(Locale.ROOT) }
        .filter { it in SUPPORTED_LANGUAGES }
        .distinct()
    // When nothing valid is selected, the device language decides: "bg" stays "bg", anything else
    // becomes "en", so the result is never empty.
    return selected.ifEmpty { listOf(if (deviceLanguage == "bg") "bg" else "en") }
}

/** Pinned render language for a screen, or null when it follows rotation. */
fun pinnedLanguage(item: PlaylistItem): String? = item.language
    ?.lowercase(Locale.ROOT)
    ?.takeIf { it in SUPPORTED_LANGUAGES }

/** True when the item's language is "all": it rotates through every supported language. */
fun rotatesAllLanguages(item: PlaylistItem): Boolean = item.language.equals("all", ignoreCase = true)

/**
 * Languages a screen plays through, in order.
 *
 * - Pinned ("bg"/"en") -> that one language.
 * - "all" -> every supported language.
 * - External screens -> configured languages followed by the supported ones, de-duplicated.
 * - Other screens -> configured languages.
 *
 * Widgets always use only the first language. Ads and showcases with more than one language
 * also use only the first unless their bg and en texts actually differ.
 */
fun languagesOf(item: PlaylistItem, global: GlobalConfig): List<String> {
    // A pinned language returns before the type rules, so a pinned widget or ad keeps exactly that
    // one language.
    pinnedLanguage(item)?.let { return listOf(it) }
    val langs = when {
        rotatesAllLanguages(item) -> SUPPORTED_LANGUAGES.toList()
        // Configured languages come first and the remaining supported ones are appended, e.g.
        // configured ["en"] gives ["en", "bg"].
        PlaylistScheduler.isExternal(item) ->
            (configuredLanguages(global) + SUPPORTED_LANGUAGES).distinct()
        else -> configuredLanguages(global).ifEmpty { listOf("en") }
    }
    // Widgets are cut to the first entry whatever branch built the list.
    if (item.type == ScreenType.WIDGETS) return langs.take(1)
    // The size check comes first, so the costly JSON encoding in differsByLanguage only runs for
    // ads and showcases that would otherwise rotate.
    if (langs.size > 1 && (item.type == ScreenType.AD || item.type == ScreenType.SHOWCASE) && !differsByLanguage(item)) return langs.take(1)
    return langs
}

// True if any object in the tree holds a "bg"/"en" string pair whose non-blank texts differ.
private fun differsByLanguageWalk(e: JsonElement): Boolean = when (e) {
    is JsonObject -> {
        // Only string primitives count; a number or nested object under "bg" or "en" is treated as
        // absent.
        val bg = (e["bg"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val en = (e["en"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Texts are compared trimmed, so {"bg": "Menu ", "en": "Menu"} does not differ. A blank en
        // never counts, but a blank bg with a non-blank en does.
        if (bg != null && en != null && en.isNotBlank() && en.trim() != bg.trim()) {
            true
        } else {
            // When this object has no differing pair, every child value is searched, including
            // nested arrays.
            e.values.any { differsByLanguageWalk(it) }
        }
    }
    is JsonArray -> e.any { differsByLanguageWalk(it) }
    else -> false
}

// Bounded LRU cache keyed on the item's content (structural equality).
private val differsCache = Collections.synchronizedMap(object : LinkedHashMap<PlaylistItem, Boolean>(64, 0.75f, true) {
    // The map is built with access order on, so each lookup moves an entry to the end; after an
    // insert pushes the size past 200, the least recently used entry is dropped. Hits depend on
    // PlaylistItem's equals and hashCode.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PlaylistItem, Boolean>?) = size > 200
})

/**
 * Encodes the whole item to a JSON tree and walks it once per distinct item; later calls with an
 * equal item read the cached answer.
 */
fun differsByLanguage(item: PlaylistItem): Boolean =
    differsCache.getOrPut(item) { differsByLanguageWalk(Json.encodeToJsonElement(PlaylistItem.serializer(), item)) }

/** Language shown at the given epoch second, switching every rotationSeconds. */
fun languageAtElapsed(
    languages: List<String>,
    rotationSeconds: Int,
    elapsedSeconds: Long,
): String {
    // An empty list falls back to English rather than dividing by zero below.
    val safeLanguages = languages.ifEmpty { listOf("en") }
    // The interval is clamped to 2..3600 seconds, so 0 or negative settings still rotate.
    val interval = rotationSeconds.coerceIn(2, 3600)
    // The index comes only from the clock, e.g. [bg, en] with interval 10: second 1_000_005 gives
    // 100000 % 2 = 0, bg, and second 1_000_015 gives 100001 % 2 = 1, en.
    val index = ((elapsedSeconds / interval) % safeLanguages.size).toInt()
    return safeLanguages[index]
}

@Composable
fun rememberLanguage(global: GlobalConfig): String {
    val languages = configuredLanguages(global)
    // Clamped the same way as in languageAtElapsed, so the delay below matches the switching
    // interval.
    val rotationSeconds = global.languages.rotationSeconds.coerceIn(2, 3600)
    // Keyed on both inputs: a changed language list or interval cancels the loop and starts a new
    // one.
    val lang by produceState(
        initialValue = languageAtElapsed(languages, rotationSeconds, System.currentTimeMillis() / 1000),
        languages, rotationSeconds,
    ) {
        // The loop wakes one interval after it started, not on interval boundaries, so the shown
        // language can change up to one interval after the boundary languageAtElapsed uses.
        while (true) {
            value = languageAtElapsed(languages, rotationSeconds, System.currentTimeMillis() / 1000)
            delay(rotationSeconds * 1000L)
        }
    }
    return lang
}

fun LocalizedText.resolve(lang: String): String {
    // bg falls back to en when blank; every other code, e.g. "fr", reads en and falls back to bg.
    val raw = lang.lowercase(Locale.ROOT).let { current ->
        if (current == "bg") bg.ifBlank { en } else en.ifBlank { bg }
    }
    return TextWrap.keep(raw)
}

/** Plain-call form of [LocalizedText.resolve], as the screens and the ticker call it. */
@JvmName("resolveText")
fun resolve(text: LocalizedText, lang: String): String = text.resolve(lang)

@Composable
fun rememberLocalizedContext(lang: String): Context {
    val context = LocalContext.current
    // Remembered per context and language, so recomposition reuses one configuration context
    // instead of building a new one on each call. The activity's own locale is not changed.
    return remember(context, lang) {
        // Copies the current configuration so density, orientation and other settings carry over
        // and only the locale differs.
        val config = Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(lang))
        }
        context.createConfigurationContext(config)
    }
}

/** Localized UI string resource for the given language. */
@Composable
fun t(lang: String, id: Int, vararg args: Any): String {
    val context = rememberLocalizedContext(lang)
    // Without arguments, getString does no formatting, so a literal percent sign in the resource
    // is shown as written.
    return if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
}

/** Drop the trailing .0 from whole values. */
fun formatValue(value: Double): String =
    if (value % 1.0 == 0.0) String.format(Locale.US, "%.0f", value) else String.format(Locale.US, "%.1f", value)

/** Pixel offsets cycled through every 10 minutes so static UI doesn't stay on the same pixels. */
private val BurnInX = intArrayOf(0, 2, 3, 1)
/**
 * Read by index together with BurnInX, giving the steps (0,0), (2,1), (3,3) and (1,2). Both arrays
 * have four entries to match the modulo in burnInStep.
 */
private val BurnInY = intArrayOf(0, 1, 3, 2)

/**
 * Counts 600,000 ms (ten-minute) windows since the epoch, so every screen and the logo land on the
 * same step.
 */
private fun burnInStep(): Int = ((System.currentTimeMillis() / 600_000L) % 4).toInt()

@Composable
fun rememberBurnInOffset(): DpOffset {
    // Checks every 30 s, so a new step shows within 30 s of its ten-minute boundary.
    val step by produceState(initialValue = burnInStep()) {
        while (true) {
            delay(30_000)
            value = burnInStep()
        }
    }
    val density = LocalDensity.current
    // The table values are pixels converted to dp here, so the shift is the same number of
    // physical pixels on any density.
    return with(density) { DpOffset(BurnInX[step].toDp(), BurnInY[step].toDp()) }
}

@Composable
fun Modifier.antiBurnIn(): Modifier {
    val shift = rememberBurnInOffset()
    // offset moves the drawing without changing the measured size, so neighbouring layout does not
    // shift.
    return offset(shift.x, shift.y)
}

/** Plain-call form of [Modifier.antiBurnIn], as the ticker and the stop screens call it. */
@Composable
@JvmName("antiBurnInOf")
fun antiBurnIn(modifier: Modifier): Modifier = modifier.antiBurnIn()

@Composable
fun rememberDemoClock(global: GlobalConfig): Double {
    // Defaults to 5 seconds and is clamped to 1..60.
    val interval = (global.demo?.intervalSeconds ?: 5).coerceIn(1, 60)
    // Yields epoch seconds as a Double, refreshed once per interval. A new interval restarts the
    // loop with a fresh initial value.
    val clock by produceState(initialValue = System.currentTimeMillis() / 1000.0, interval) {
        while (true) {
            delay(interval * 1000L)
            value = System.currentTimeMillis() / 1000.0
        }
    }
    return clock
}

/** Live data for the venue: CMS sensors, weather and on-device LAN readings. */
@Composable
fun rememberLiveData(config: VenueConfig): LiveDataState {
    val context = LocalContext.current
    // Remembered without a key, so it survives config changes. LAN readings are merged in by key
    // and are not cleared here.
    var state by remember { mutableStateOf(LiveDataState.EMPTY) }

    // Built once from the application context, so it does not hold the activity.
    val syncStore = remember { PrefsSyncStore(context.applicationContext) }
    val sensorAuth = remember {
        // The identity is passed as a lambda, not a value. The same auth object serves both the
        // secrets sync and the sensor poll.
        DeviceRequestAuth({ syncStore.identity() }, DeviceKey::sign)
    }

    val secretsStore = remember { SecretsStore(context.applicationContext) }
    var secrets by remember { mutableStateOf<Map<String, SourceSecret>>(emptyMap()) }

    // Source secrets are only loaded when the venue's LAN sources need them.
    LaunchedEffect(config) {
        // Venues whose LAN sources need no secrets skip both the load and the sync.
        if (!LanSources.needsSecrets(config)) return@LaunchedEffect
        // Seed from the stored secrets off the main thread, then keep them in sync.
        secrets = withContext(Dispatchers.IO) { loadSecrets(secretsStore) }
        // Each update replaces the whole map; the LAN effect reads it through a lambda, so it sees
        // new secrets without restarting.
        LanSources.syncSecrets(config, { syncStore.identity() }, sensorAuth, secretsStore) { secrets = it }
    }

    // On-device LAN reads; source health events go to Diagnostics and to the health reporter.
    val scope = rememberCoroutineScope()
    val healthReporter = remember {
        SourceHealthReporter(syncStore, HttpSyncTransport(DeviceKey::sign))
    }
    LaunchedEffect(config) {
        // Clears issues from the previous config before the new tracker starts reporting.
        Diagnostics.resetSourceIssues()
        val health = SourceHealthTracker { event ->
            Diagnostics.onHealth(event)
            // Runs on the composition-wide scope, not the effect's, so a report already launched
            // continues after a config change restarts this effect.
            scope.launch(Dispatchers.IO) { reportHealth(healthReporter, event) }
        }
        // Readings are stored under LanSources.key(zoneId, sourceId), and the zone's last reading
        // time goes to Diagnostics.
        LanSources.run(config, { secrets }, health) { zoneId, sourceId, reading ->
            Diagnostics.lanReadingAt.value = Diagnostics.lanReadingAt.value +
                (zoneId to System.currentTimeMillis())
            // Copies from the current state at callback time, so fields written by the other
            // effects are kept.
            state = state.copy(
                lan = state.lan + (LanSources.key(zoneId, sourceId) to reading),
            )
        }
    }

    LaunchedEffect(config) {
        LivePoller.pollSensors(config, sensorAuth) { response, deviceNowMs ->
            Diagnostics.cmsSensorIds.value = response.sensors.keys
            Diagnostics.cmsSensorsAtMs.value = System.currentTimeMillis()
            // Server time minus device time, e.g. server 1,000,500 ms and device 1,000,000 ms
            // gives +500 ms; the same value goes into the state below.
            Diagnostics.serverOffsetMs.value = response.serverTimeMs - deviceNowMs
            state = state.copy(
                sensors = response.sensors,
                serverOffsetMs = response.serverTimeMs - deviceNowMs,
                weatherDetails = response.weather,
                sea = response.sea,
                air = response.air,
                seaConditions = response.seaConditions,
                mountainConditions = response.mountainConditions,
            )
        }
    }
    LaunchedEffect(config) {
        // Weather is polled separately from sensors and writes only the weather field.
        LivePoller.pollWeather(context, config) { weather ->
            state = state.copy(weather = weather)
        }
    }
    return state
}

/** Applies the current language crossfade alpha. */
@Composable
fun Modifier.languageFade(): Modifier {
    val fade = LocalLanguageFade.current
    // The fade value is read inside the graphicsLayer block, so alpha changes only redraw the
    // layer and do not recompose.
    return graphicsLayer { alpha = fade.value }
}

@Composable
fun isDarkTheme(): Boolean {
    // The theme counts as dark when the background's relative luminance is below the midpoint.
    return MaterialTheme.colorScheme.background.luminance() < 0.5f
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable BoxScope.() -> Unit
) {
    val shape = RoundedCornerShape(28.dp)
    val darkMode = isDarkTheme()
    
    // The soft shadow is applied only in light theme; in dark theme a plain Modifier adds nothing.
    val shadowModifier = if (!darkMode) {
        Modifier.shadow(
            elevation = 30.dp,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = 0.05f),
            spotColor = Color.Black.copy(alpha = 0.05f)
        )
    } else {
        Modifier
    }
    
    // Shadow comes before clip so it is not cut off; background comes after clip so it fills the
    // rounded shape; the border is drawn last along the same shape.
    Box(
        modifier
            .then(shadowModifier)
            .clip(shape)
            .background(containerColor)
            .border(1.dp, Color.White.copy(alpha = 0.15f), shape)
    ) {
        content()
    }
}

/** Corner logo box in dp: fixed height, width capped for wide images. */
const val LOGO_HEIGHT_DP = 72f
const val LOGO_MAX_WIDTH_DP = 216f

/** Rendered dp size for a logo bitmap (height-first fit, width-capped against extreme ratios). */
fun logoBoxDp(width: Int, height: Int): Pair<Float, Float> {
    // A missing or zero-size bitmap gets a 72 x 72 square.
    if (width <= 0 || height <= 0) return LOGO_HEIGHT_DP to LOGO_HEIGHT_DP
    val ratio = width.toFloat() / height
    val scaledWidth = LOGO_HEIGHT_DP * ratio
    // Height is fixed first, e.g. 200 x 100 has ratio 2, giving 144 x 72.
    return if (scaledWidth <= LOGO_MAX_WIDTH_DP) {
        scaledWidth to LOGO_HEIGHT_DP
    } else {
        // Wider than 3:1, the width is capped and the height shrinks, e.g. 600 x 100 has ratio 6,
        // giving 216 x 36.
        LOGO_MAX_WIDTH_DP to LOGO_MAX_WIDTH_DP / ratio
    }
}

/** Width of the logo box in dp. */
@Composable
fun logoBoxWidthDp(global: GlobalConfig): Float {
    val bitmap = global.logo?.let { rememberBitmap(it) }
    // Uses the same sizing as VenueLogo, so callers can reserve matching space.
    return if (bitmap == null) LOGO_HEIGHT_DP else logoBoxDp(bitmap.width, bitmap.height).first
}

@Composable
fun BoxScope.VenueLogo(global: GlobalConfig) {
    val padding = safePadding()
    // Drifts with the same burn-in offset as the rest of the UI.
    val burnIn = rememberBurnInOffset()
    // Any position other than TOP_RIGHT puts the logo top-left.
    val alignment = if (global.logoPosition == LogoPosition.TOP_RIGHT) {
        Alignment.TopEnd
    } else {
        Alignment.TopStart
    }
    // Sized to the bitmap's aspect; without a bitmap the box stays square.
    val bitmap = global.logo?.let { rememberBitmap(it) }
    // Without a bitmap the box is the 72 dp square that the fallback drawable fills.
    val (widthDp, heightDp) = bitmap?.let { logoBoxDp(it.width, it.height) }
        ?: (LOGO_HEIGHT_DP to LOGO_HEIGHT_DP)
    Box(
        Modifier
            .align(alignment)
            .padding(padding)
            .offset(burnIn.x, burnIn.y)
            .alpha(global.logoOverlayOpacity.toFloat().coerceIn(0f, 1f))
            .size(width = widthDp.dp, height = heightDp.dp),
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.ic_venue_logo),
                contentDescription = null,
                modifier = Modifier.size(LOGO_HEIGHT_DP.dp),
            )
        }
        // Drawn unconditionally as the last child, so it sits on top of the logo in the box's
        // top-end corner.
        Text(
            text = "DEMO",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFFF9800).copy(alpha = 0.55f))
                .padding(horizontal = 8.dp, vertical = 1.dp),
        )
    }
}
