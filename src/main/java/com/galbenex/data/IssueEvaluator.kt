/*
 * Turns a DiagnosticsInput snapshot into a list of Issue values, added in the order the checks
 * run. Device pairing and sync state come first. Then come snapshot expiry, config-load fallback
 * and clock skew, then per-zone HTTP source checks, and last permissions and media. evaluate
 * relies on hostOf and isTls to judge source URLs. safeUrl is a separate helper for showing a URL
 * with its credentials and query values removed.
 */
package com.galbenex.data

import com.galbenex.model.DataMode
import com.galbenex.model.SensorSourceType
import com.galbenex.sensor.ZoneValueResolver
import java.util.Locale

/**
 * Pure issue evaluation. Takes an inputs snapshot (every dependency injected —
 * URL safety, device permissions) and returns the structured issues.
 *
 * Severity ordering is NOT decided here.
 */
object IssueEvaluator {

    /**
     * Two minutes. Skew detail is reported in whole minutes, truncated, so an offset of -185_000
     * gives "3".
     */
    const val CLOCK_SKEW_LIMIT_MS = 120_000L

    fun evaluate(i: DiagnosticsInput): List<Issue> = buildList {
        // Identity / entitlement.
        when (i.sync.kind) {
            com.galbenex.ui.SyncKind.AWAITING_PAIRING -> add(Issue(IssueCode.NOT_PAIRED))
            com.galbenex.ui.SyncKind.UNPAIRED -> add(Issue(IssueCode.UNPAIRED))
            com.galbenex.ui.SyncKind.TRIAL_ENDED -> add(com.galbenex.data.Issue(com.galbenex.data.IssueCode.TRIAL_ENDED))
            com.galbenex.ui.SyncKind.FAILED -> add(Issue(IssueCode.SYNC_FAILED, detail = i.sync.detail.orEmpty()))
            com.galbenex.ui.SyncKind.REJECTED -> add(Issue(IssueCode.SYNC_REJECTED, detail = i.sync.detail.orEmpty()))
            com.galbenex.ui.SyncKind.SYNCED,
            com.galbenex.ui.SyncKind.NOT_CONFIGURED,
            com.galbenex.ui.SyncKind.OFFLINE -> Unit
        }

        // Sync posture of the snapshot we are displaying.
        val status = i.sync.status
        // Expiry is compared against server-adjusted time, which is local now plus the offset, or
        // plus zero when the offset is unknown. An expiresAt exactly equal to that time counts as
        // expired.
        if (status?.expiresAt != null && status.expiresAt <= i.nowMs + (i.serverOffsetMs ?: 0L)) {
            add(com.galbenex.data.Issue(com.galbenex.data.IssueCode.CONFIG_EXPIRED))
        }
        // Only the first 80 characters of the load error go into the detail.
        if (i.loadError != null) add(Issue(IssueCode.CONFIG_FALLBACK, detail = i.loadError.take(80)))
        val offset = i.serverOffsetMs
        if (offset != null && kotlin.math.abs(offset) > CLOCK_SKEW_LIMIT_MS) {
            add(Issue(IssueCode.CLOCK_SKEW, detail = (kotlin.math.abs(offset) / 60_000).toString()))
        }

        // Per-zone sources — skipped entirely in demo.
        val cfg = i.config
        // A null config counts as demo, so the zone checks are skipped both when there is no
        // config and when the global settings mark demo.
        val demo = cfg == null || ZoneValueResolver.isDemoGlobal(cfg.global)
        if (cfg != null && !demo) {
            cfg.zones.forEach { (zoneId, zone) ->
                if (zone.dataMode == DataMode.DEMO) return@forEach
                zone.sources.filter { it.transport == SensorSourceType.HTTP }.forEach { source ->
                    val url = source.http?.url ?: return@forEach
                    val host = hostOf(url)
                    // A URL whose host cannot be parsed is never flagged. isTls treats any scheme
                    // ending in "s" as encrypted.
                    if (!isTls(url) && host != null && !i.cleartextAllowed(host)) {
                        add(Issue(IssueCode.CLEARTEXT_BLOCKED, subject = zoneId, detail = host))
                    }
                }
                // trim drops the trailing space when the reason is empty.
                i.sourceIssues[zoneId]?.let { add(Issue(IssueCode.SOURCE_DOWN, subject = zoneId, detail = "${it.source.name} ${it.reason}".trim())) }
                // This applies only to zones with no sources but a sensorId. A null cmsSensorIds
                // means the list is unknown, so no issue is raised.
                val cmsMissing = zone.sources.isEmpty() && zone.sensorId != null &&
                    i.cmsSensorIds != null && zone.sensorId !in i.cmsSensorIds
                if (cmsMissing) add(Issue(IssueCode.CMS_SENSOR_MISSING, subject = zoneId, detail = zone.sensorId!!))
            }
        }

        // Device / media.
        i.missingPermissions.forEach { add(Issue(IssueCode.PERMISSION_MISSING, subject = it)) }
        i.mediaSkipped?.let { add(Issue(IssueCode.MEDIA_SKIPPED, subject = it.files.toString(), detail = MediaHealth.megabytes(it.bytes).toString())) }
        // Sorting keeps the joined subject stable whatever order the failures arrived in.
        if (i.mediaFailed.isNotEmpty()) add(Issue(IssueCode.MEDIA_FAILED, subject = i.mediaFailed.sorted().joinToString(", ")))
    }

    /**
     * A malformed URI, or one without a host, gives null.
     */
    fun hostOf(url: String): String? = runCatching { java.net.URI(url.trim()).host }.getOrNull()
    fun isTls(url: String): Boolean = runCatching {
        // Any scheme ending in "s" counts, for example "https" or "wss". An unparsable URL gives
        // false.
        java.net.URI(url.trim()).scheme.orEmpty().lowercase(Locale.ROOT).endsWith("s")
    }.getOrDefault(false)

    /** URL with userinfo dropped, query values elided and length-clamped. */
    fun safeUrl(url: String): String = runCatching {
        val uri = java.net.URI(url.trim())
        // With no parsed host, the fallback keeps the text after the first "@" and before the
        // first "?", cut to 120 characters.
        val host = uri.host ?: return@runCatching url.substringAfter("@").substringBefore("?").take(120)
        // Query values are replaced, so "?a=1&b=2" becomes "?a=…&b=…". The port is shown only when
        // set, because it is -1 when absent. The whole result is clamped to 160 characters, and a
        // parse failure yields "?".
        val query = uri.rawQuery?.split('&')?.joinToString("&", prefix = "?") { it.substringBefore('=') + "=…" }.orEmpty()
        "${uri.scheme}://$host${if (uri.port > 0) ":${uri.port}" else ""}${uri.rawPath.orEmpty()}$query"
    }.getOrDefault("?").take(160)
}
