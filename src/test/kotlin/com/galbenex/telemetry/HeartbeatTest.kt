/*
 * Sends one heartbeat to the paired CMS and feeds its reply text to Radio and UrgentNotice, as the
 * sync loop does. It checks the device facts the beat carries and the state the reply sets. A
 * second beat with an empty reply then clears both. Each beat carries the radio state from before
 * its own reply is applied.
 */
package com.galbenex.telemetry

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.galbenex.PairedCms
import com.galbenex.radio.Radio
import com.galbenex.radio.RadioSettings
import com.galbenex.stubs.CmsDeviceReports
import com.galbenex.ui.UrgentNotice
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built lazily inside the test, after the temporary folder exists.
     */
    private val paired by lazy { PairedCms(tmp.root) }

    @After
    fun stop() = paired.stop()

    @Test
    fun theBeatReportsTheBoxAndItsReplySetsTheRadioAndTheUrgentNotice() {
        // The unknown `other` key must not stop the known parts from being read.
        paired.write(
            CmsDeviceReports.HEARTBEAT_REPLY,
            """{"radio":{"url":"https://radio.test/live","station":"jazz","volume":0.05},"urgent":{"id":"u1","texts":{"en":"Pool closed"}},"other":1}""",
        )
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // Device id, base URL and token all come from the pairing.
        val id = paired.identity
        // as the sync loop does once paired
        val hb = Heartbeat.send(app, paired.transport, id.baseUrl, id.deviceId, id.token, "c0ffee")
        // `send` returns the reply text, which both readers parse.
        Radio.onHeartbeatReply(hb)
        UrgentNotice.onHeartbeatReply(hb)

        // The asked volume of 0.05 is kept, since it is below the 0.15 cap.
        assertEquals(RadioSettings("jazz", "jazz", "https://radio.test/live", 0.05f), Radio.settings.value)
        assertEquals(mapOf("en" to "Pool closed"), UrgentNotice.message.value?.texts)
        val beat = paired.reports.heartbeats().single()
        assertEquals(
            listOf("dev-1", "1.24-demo", "c0ffee", "on", "direct"),
            listOf("deviceId", "appVersion", "playlistHash", "screenState", "channel").map { beat.getValue(it).jsonPrimitive.content },
        )
        // Music volume 2 counts as quiet. There is no station yet, because the reply is applied
        // only after the beat is sent.
        assertEquals(setOf("state", "failures", "quiet"), beat.getValue("radio").jsonObject.keys)

        paired.write(CmsDeviceReports.HEARTBEAT_REPLY, "{}")
        // A null playlist hash is allowed.
        val off = Heartbeat.send(app, paired.transport, id.baseUrl, id.deviceId, id.token, null)
        Radio.onHeartbeatReply(off)
        UrgentNotice.onHeartbeatReply(off)
        // The empty reply clears the radio settings and the notice.
        assertEquals(listOf(null, null), listOf(Radio.settings.value, UrgentNotice.message.value))
        // This beat still names jazz, because it was built before the empty reply was read.
        assertEquals("jazz", paired.reports.heartbeats().last().getValue("radio").jsonObject.getValue("station").jsonPrimitive.content)
    }
}
