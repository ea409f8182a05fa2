/*
 * Checks IssueEvaluator.evaluate, which turns one DiagnosticsInput into an ordered list of Issues.
 * That input holds the sync snapshot, config, load error, clocks, source failures, CMS sensor ids,
 * permissions and media health. The tests cover the code each sync kind raises, the fixed order
 * and detail limits when every input fails at once, and the boundaries and skips that raise
 * nothing. The helpers build a two-zone config and an input whose cleartext check refuses only
 * 10.0.0.5.
 */
package com.galbenex.data

import com.galbenex.data.IssueCode.CLEARTEXT_BLOCKED
import com.galbenex.data.IssueCode.CLOCK_SKEW
import com.galbenex.data.IssueCode.CMS_SENSOR_MISSING
import com.galbenex.data.IssueCode.CONFIG_EXPIRED
import com.galbenex.data.IssueCode.CONFIG_FALLBACK
import com.galbenex.data.IssueCode.MEDIA_FAILED
import com.galbenex.data.IssueCode.MEDIA_SKIPPED
import com.galbenex.data.IssueCode.PERMISSION_MISSING
import com.galbenex.data.IssueCode.SOURCE_DOWN
import com.galbenex.data.IssueCode.SYNC_FAILED
import com.galbenex.model.SensorSourceType
import com.galbenex.model.VenueConfig
import com.galbenex.sync.SyncStatus
import com.galbenex.ui.SyncKind
import com.galbenex.ui.SyncSnapshot
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class IssueEvaluatorTest {
    /**
     * A fixed clock, so expiry and skew cases are exact millisecond offsets from it.
     */
    private val now = 1_700_000_000_000L

    private fun config(global: String = "{}", pool: String = """"sources":[{"id":"lan","http":{"url":"http://10.0.0.5/t"}}]""") =
        Json.decodeFromString<VenueConfig>(
            """{"version":1,"global":$global,"playlist":[],"zones":{
            "pool":{"name":{"bg":"Басейн","en":"Pool"},"type":"pool",$pool},
            "sauna":{"name":{"bg":"Сауна","en":"Sauna"},"type":"sauna","sensorId":"s9"}}}""",
        )

    private fun codes(i: DiagnosticsInput) = IssueEvaluator.evaluate(i).map { it.code }

    /**
     * The defaults raise nothing: a synced snapshot, no config, no offset, no source issues, and
     * no CMS sensor list.
     */
    private fun input(
        sync: SyncSnapshot = SyncSnapshot(SyncKind.SYNCED),
        config: VenueConfig? = null,
        offset: Long? = null,
        issues: Map<String, SourceIssue> = emptyMap(),
        cmsIds: Set<String>? = null,
    ) = DiagnosticsInput(sync, config, null, now, offset, issues, cmsIds, cleartextAllowed = { it != "10.0.0.5" })

    @Test
    fun eachSyncKindGivesItsIdentityOrSyncCode() {
        // Only the pairing, trial and sync-failure kinds raise a code. SYNCED, OFFLINE and
        // NOT_CONFIGURED raise none.
        val expected = mapOf(
            SyncKind.AWAITING_PAIRING to listOf(IssueCode.NOT_PAIRED), SyncKind.UNPAIRED to listOf(IssueCode.UNPAIRED),
            SyncKind.TRIAL_ENDED to listOf(IssueCode.TRIAL_ENDED), SyncKind.FAILED to listOf(SYNC_FAILED),
            SyncKind.REJECTED to listOf(IssueCode.SYNC_REJECTED), SyncKind.SYNCED to emptyList(),
            SyncKind.OFFLINE to emptyList(), SyncKind.NOT_CONFIGURED to emptyList(),
        )
        expected.forEach { (kind, codes) -> assertEquals(kind.name, codes, codes(input(SyncSnapshot(kind)))) }
        // The snapshot's detail text is carried into the issue unchanged.
        assertEquals("bad signature", IssueEvaluator.evaluate(input(SyncSnapshot(SyncKind.REJECTED, "bad signature"))).single().detail)
    }

    @Test
    fun everyInputRaisesItsIssueInTheEvaluatorsOrderWithItsLimits() {
        // The config expired 150 s before this device's clock.
        val status = SyncStatus("https://cms", "d1", "t1", 3, null, null, expiresAt = now - 150_000)
        val issues = IssueEvaluator.evaluate(
            DiagnosticsInput(
                sync = SyncSnapshot(SyncKind.FAILED, "timeout", status = status),
                config = config(),
                loadError = "e".repeat(100),
                nowMs = now,
                serverOffsetMs = -150_000,
                sourceIssues = mapOf("pool" to SourceIssue(SensorSourceType.HTTP, "timeout", now)),
                cmsSensorIds = setOf("s1"),
                cleartextAllowed = { it != "10.0.0.5" },
                missingPermissions = listOf("overlay", "installs"),
                mediaSkipped = MediaHealth.Skipped(3, 1_000_001),
                mediaFailed = setOf("b.mp4", "a.mp4"),
            ),
        )
        // The order below is the evaluator's, whatever the order of the inputs. Each permission
        // gets its own issue.
        assertEquals(
            listOf(
                SYNC_FAILED, CONFIG_EXPIRED, CONFIG_FALLBACK, CLOCK_SKEW, CLEARTEXT_BLOCKED, SOURCE_DOWN,
                CMS_SENSOR_MISSING, PERMISSION_MISSING, PERMISSION_MISSING, MEDIA_SKIPPED, MEDIA_FAILED,
            ),
            issues.map { it.code },
        )
        val by = issues.associateBy { it.code }
        // The 100-character load error is cut to 80 characters.
        assertEquals(80, by.getValue(CONFIG_FALLBACK).detail.length)
        // A -150 000 ms server offset (2.5 minutes) is reported as "2".
        assertEquals("2", by.getValue(CLOCK_SKEW).detail)
        // Only the pool's http host is refused by cleartextAllowed. The sauna has no LAN source.
        assertEquals(Issue(CLEARTEXT_BLOCKED, "pool", "10.0.0.5"), by[CLEARTEXT_BLOCKED])
        // The detail joins the source type and its error, "HTTP timeout".
        assertEquals(Issue(SOURCE_DOWN, "pool", "HTTP timeout"), by[SOURCE_DOWN])
        // The sauna's sensor s9 is missing from the CMS list {s1}.
        assertEquals(Issue(CMS_SENSOR_MISSING, "sauna", "s9"), by[CMS_SENSOR_MISSING])
        assertEquals(listOf("overlay", "installs"), issues.filter { it.code == PERMISSION_MISSING }.map { it.subject })
        // Skipped(3, 1 000 001) gives subject "3" and detail "2".
        assertEquals(Issue(MEDIA_SKIPPED, "3", "2"), by[MEDIA_SKIPPED])
        // The failed media names appear sorted and comma-joined, whatever the set's order.
        assertEquals("a.mp4, b.mp4", by.getValue(MEDIA_FAILED).subject)
    }

    @Test
    fun boundariesAndSkipsRaiseNothing() {
        // With offset -120 000 the server's clock reads now - 120 000, one millisecond before
        // expiresAt, so nothing has expired yet. A skew of exactly 120 000 ms raises no
        // CLOCK_SKEW.
        val live = input(
            SyncSnapshot(status = SyncStatus("https://cms", "d1", null, 3, null, null, expiresAt = now - 119_999)),
            offset = -120_000, cmsIds = null,
        )
        // not yet expired on the server's clock, skew at the limit, no CMS sensor list yet
        assertEquals(emptyList<IssueCode>(), codes(live))
        // expiry is on the server's clock
        assertEquals(listOf(CONFIG_EXPIRED), codes(live.copy(serverOffsetMs = -119_999)))
        // An empty error detail still raises SOURCE_DOWN.
        val zoned = input(config = config(), issues = mapOf("pool" to SourceIssue(SensorSourceType.HTTP, "", now)), cmsIds = setOf("s1"))
        assertEquals(listOf(CLEARTEXT_BLOCKED, SOURCE_DOWN, CMS_SENSOR_MISSING), codes(zoned))
        // global demo skips every zone; a demo zone and an https source are skipped one by one
        assertEquals(emptyList<IssueCode>(), codes(zoned.copy(config = config(global = """{"demo":{"enabled":true}}"""))))
        assertEquals(listOf(CMS_SENSOR_MISSING), codes(zoned.copy(config = config(pool = """"dataMode":"demo""""))))
        val tls = config(pool = """"sources":[{"id":"lan","http":{"url":"https://10.0.0.5/t"}}]""")
        // An https url skips only the cleartext check. The source's failure is still reported.
        assertEquals(listOf(SOURCE_DOWN, CMS_SENSOR_MISSING), codes(zoned.copy(config = tls)))
    }
}
