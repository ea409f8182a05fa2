package com.galbenex.radio

import com.galbenex.model.AudioMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Background-music state and rules: the station settings taken from heartbeat replies,
 * the count of clips playing with sound, the player's reported status, and the box's
 * loudness judgment.
 */
object Radio {

    /** Upper bound for the heartbeat radio `volume` setting. */
    const val MAX_VOLUME = 0.15f

    const val CLIP_VOLUME = 0.15f

    const val FADE_MS = 600L

    const val STALL_MS = 20_000L

    private const val RETRY_FIRST_MS = 5_000L
    private const val RETRY_MAX_MS = 60_000L

    /** Below this percentage of the maximum volume the box counts as quiet. */
    const val QUIET_PERCENT = 30

    /**
     * Null before the first reply. Every reply overwrites it, so one invalid reply clears earlier
     * settings.
     */
    private val _settings = MutableStateFlow<RadioSettings?>(null)
    val settings: StateFlow<RadioSettings?> = _settings.asStateFlow()

    /** How many clips with sound are currently playing; while above zero the music's
     *  target volume is silence. */
    private val _soundClips = MutableStateFlow(0)
    val soundClips: StateFlow<Int> = _soundClips.asStateFlow()

    /** The box's loudness judgment, read by [heartbeatPart]. */
    private val _boxSound = MutableStateFlow(BoxSound.OK)
    val boxSound: StateFlow<BoxSound> = _boxSound.asStateFlow()

    /** Takes the radio settings from a heartbeat reply. */
    fun onHeartbeatReply(body: String) { _settings.value = parse(body) }

    fun clipWithSoundStarted() { _soundClips.update { it + 1 } }
    /**
     * The count is held at zero or above so an unmatched end can't push it negative. Otherwise the
     * next start would leave the count at zero and the music would not duck.
     */
    fun clipWithSoundEnded() { _soundClips.update { (it - 1).coerceAtLeast(0) } }

    /** Player status carried by the next heartbeat. */
    private val _status = MutableStateFlow(RadioStatus(RadioState.OFF, 0, System.currentTimeMillis()))
    val status: StateFlow<RadioStatus> = _status.asStateFlow()

    /** Updates the status only on an actual change, so [RadioStatus.sinceMs] marks the last
     *  real change, not the last report. */
    fun report(state: RadioState, failures: Int = 0) {
        _status.update { cur ->
            if (cur.state != state || cur.failures != failures) {
                RadioStatus(state, failures, System.currentTimeMillis())
            } else {
                // Returning the same instance leaves the flow unchanged, so collectors see no
                // emission and sinceMs keeps its earlier time.
                cur
            }
        }
    }

    /** Publish a freshly judged [BoxSound] so the next heartbeat carries it. */
    fun setBoxSound(sound: BoxSound) { _boxSound.value = sound }

    /** Classify the box's loudness: muted or a zero [volume] is MUTED, below
     *  [QUIET_PERCENT] of [max] is QUIET, anything else OK. */
    fun boxSound(muted: Boolean, volume: Int, max: Int): BoxSound =
        if (muted || volume <= 0) BoxSound.MUTED
        else if (max > 0 && volume * 100 < max * QUIET_PERCENT) BoxSound.QUIET
        else BoxSound.OK

    /** Whether the music ducks: audio is enabled and the clip has an audio track. */
    fun ducks(audio: AudioMode, hasAudioTrack: Boolean): Boolean =
        audio == AudioMode.ENABLED && hasAudioTrack

    /** The radio fields of a heartbeat. `muted` and `quiet` are sent only when true;
     *  an OK judgment sends neither. */
    fun heartbeatPart(): JsonObject {
        // Read once so state and failures come from one snapshot.
        val s = status.value
        return buildJsonObject {
            put("state", s.state.wire)
            _settings.value?.let { put("station", it.station) }
            put("failures", s.failures)
            when (_boxSound.value) {
                BoxSound.MUTED -> put("muted", true)
                BoxSound.QUIET -> put("quiet", true)
                BoxSound.OK -> Unit
            }
        }
    }

    /** Parse a heartbeat reply's `radio` object. Accepts only https URLs — anything else
     *  disables audio. Tolerant of missing/odd fields so a bad payload can't throw. */
    fun parse(body: String): RadioSettings? {
        // Malformed JSON or a non-object root throws inside runCatching and yields null, as does a
        // missing radio key.
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject["radio"] }.getOrNull() ?: return null
        if (obj is JsonNull) return null
        val r = obj as? JsonObject ?: return null
        val url = (r["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val station = (r["station"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.take(64) ?: return null
        // Station is cut to 64 before the blank check, but the url is not cut, so an overlong url
        // rejects the whole object.
        if (!url.startsWith("https://") || url.length > 500 || station.isBlank()) return null
        val name = (r["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.take(80) ?: station
        // Defaults to 0.1 and never exceeds MAX_VOLUME.
        val volume = (((r["volume"] as? JsonPrimitive)?.floatOrNull) ?: 0.1f).coerceIn(0f, MAX_VOLUME)
        return RadioSettings(station, name, url, volume)
    }

    /** Reconnect backoff: first retry after RETRY_FIRST_MS, doubling up to RETRY_MAX_MS. */
    fun retryDelayMs(failures: Int): Long {
        // Zero, negative and one failure all wait the first delay.
        if (failures <= 1) return RETRY_FIRST_MS
        // Capping the shift at 10 keeps it far from overflow on huge failure counts, and the cap
        // below applies anyway. Failures 2, 3 and 4 give 10 000, 20 000 and 40 000 ms, and 5 would
        // give 80 000 but is held at 60 000.
        val shift = (failures - 1).coerceAtMost(10)
        return (RETRY_FIRST_MS shl shift).coerceAtMost(RETRY_MAX_MS)
    }

    /** What the fader steers toward: silence while any clip with sound is playing, else
     *  the settings' volume. */
    fun targetVolume(settings: RadioSettings, soundClips: Int): Float =
        if (soundClips > 0) 0f else settings.volume
}
