/*
 * Covers Radio: parsing the station from a heartbeat reply, ducking under clips with sound, the
 * radio part of the heartbeat, and reconnect delays. Radio holds shared state (settings, reported
 * state, box sound and the count of clips with sound) that lasts across tests, so `reset` puts
 * each piece back after every test.
 */
package com.galbenex.radio

import com.galbenex.model.AudioMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RadioTest {
    /**
     * Wraps a radio value in the shape of a heartbeat reply.
     */
    private fun reply(radio: String) = """{"radio":$radio}"""

    @After
    fun reset() {
        // An empty reply clears the station for the next test.
        Radio.onHeartbeatReply("{}")
        Radio.report(RadioState.OFF)
        Radio.setBoxSound(BoxSound.OK)
    }

    @Test
    fun aReplyTakesOnlyAnHttpsStationAndClampsItsVolume() {
        // With no name the station id is used as the name, and with no volume 0.1 is used.
        assertEquals(
            RadioSettings("jazz", "jazz", "https://radio.test/live", 0.1f),
            Radio.parse(reply("""{"url":"https://radio.test/live","station":"jazz"}""")),
        )
        // A requested 0.9 is clamped down to 0.15.
        assertEquals(0.15f, Radio.parse(reply("""{"url":"https://r.test/a","station":"s","name":"S","volume":0.9}"""))?.volume)
        // Each of these is refused: plain http, a blank station, a 500-character path, a missing
        // url, JSON null and a bare string.
        listOf(
            """{"url":"http://radio.test/live","station":"jazz"}""",
            """{"url":"https://radio.test/live","station":"  "}""",
            """{"url":"https://radio.test/${"x".repeat(500)}","station":"jazz"}""",
            """{"station":"jazz"}""",
            "null",
            "\"off\"",
        ).forEach { assertNull(it, Radio.parse(reply(it))) }
        assertNull(Radio.parse("not json"))
    }

    @Test
    fun musicDucksToSilenceWhileAnyClipWithSoundPlays() {
        val s = RadioSettings("s", "s", "https://r.test", 0.1f)
        assertEquals(true, Radio.ducks(AudioMode.ENABLED, hasAudioTrack = true))
        assertEquals(false, Radio.ducks(AudioMode.MUTE, hasAudioTrack = true))
        // Two clips start and one ends, so one is still playing and the target volume is 0.
        Radio.clipWithSoundStarted()
        Radio.clipWithSoundStarted()
        Radio.clipWithSoundEnded()
        assertEquals(0f, Radio.targetVolume(s, Radio.soundClips.value))
        // Three ends after two starts leave the counter at 0, not −1, and the volume returns to
        // 0.1.
        repeat(2) { Radio.clipWithSoundEnded() }
        assertEquals(0, Radio.soundClips.value)
        assertEquals(0.1f, Radio.targetVolume(s, Radio.soundClips.value))
    }

    @Test
    fun theHeartbeatPartCarriesStateStationFailuresAndLoudness() {
        Radio.onHeartbeatReply(reply("""{"url":"https://r.test/a","station":"jazz"}"""))
        Radio.report(RadioState.RETRYING, 3)
        // Volume 4 of 15 is reported as `quiet`.
        Radio.setBoxSound(Radio.boxSound(muted = false, volume = 4, max = 15))
        assertEquals("""{"state":"retrying","station":"jazz","failures":3,"quiet":true}""", Radio.heartbeatPart().toString())
        // At volume 0 the key becomes `muted`.
        Radio.setBoxSound(Radio.boxSound(muted = false, volume = 0, max = 15))
        // The empty reply drops `station`, while the reported state and the 3 failures stay.
        Radio.onHeartbeatReply("{}")
        assertEquals("""{"state":"retrying","failures":3,"muted":true}""", Radio.heartbeatPart().toString())
    }

    @Test
    fun reconnectsWaitFiveSecondsThenDoubleUpToAMinute() {
        // Worked values: attempts 0 and 1 wait 5 s, then the wait doubles per attempt (2 → 10 s, 4
        // → 40 s). Attempt 5 would be 80 s and is capped at 60 s, and attempt 1 000 also stays at
        // 60 s.
        assertEquals(listOf(5_000L, 5_000L, 10_000L, 40_000L, 60_000L, 60_000L), listOf(0, 1, 2, 4, 5, 1_000).map(Radio::retryDelayMs))
    }
}
