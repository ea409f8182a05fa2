/*
 * Draws the operator's full-screen diagnostics overlay, one of five pages chosen by pageIndex,
 * plus the per-zone rows used on the data-sources page. DeviceInfoPanel gathers its inputs at the
 * top: device facts loaded asynchronously, box permissions read once, StateFlows from Diagnostics
 * and MediaHealth, and a clock that ticks each second so time-based checks and displays stay
 * current. The config page feeds these values into IssueEvaluator and renders the result through
 * issueText. Zone rows come from lanZoneRow and feedZoneRow, which take an explicit composer;
 * FeedZoneRow forwards to the latter. SourceLine, SourceState, Section and InfoRow lay out the
 * shared labelled rows.
 */
package com.galbenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.BuildConfig
import com.galbenex.R
import com.galbenex.data.Diagnostics
import com.galbenex.data.DiagnosticsInput
import com.galbenex.data.Issue
import com.galbenex.data.IssueCode
import com.galbenex.data.IssueEvaluator
import com.galbenex.data.MediaHealth
import com.galbenex.data.SourceIssue
import com.galbenex.model.DataMode
import com.galbenex.model.SensorSourceType
import com.galbenex.model.SourceConfig
import com.galbenex.model.VenueConfig
import com.galbenex.model.ZoneConfig
import com.galbenex.radio.BoxSound
import com.galbenex.radio.Radio
import com.galbenex.radio.RadioState
import com.galbenex.showcase.ContentValidity
import com.galbenex.update.BoxPermissions
import java.text.DateFormat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Muted marks labels and hints, Accent marks headings, listed issues and the connect button, and
 * Failing marks failing sources and undelivered sensors.
 */
private val Muted = Color(0xFFB0B8C4)
private val Accent = Color(0xFFFFB74D)
private val Failing = Color(0xFFEF5350)

/** Pages the panel cycles through; [DeviceInfoPanel]'s page index wraps over them. */
private const val PAGES = 5

/** Issues listed on the config page; the rest are counted. */
private const val MAX_ISSUES = 6

/**
 * The operator's diagnostics overlay: device, app and updates, CMS and sync, pairing, config
 * and issues, data sources, radio and clocks, one or two sections per page. [pageIndex] only
 * grows, so it wraps over the pages. While the demo is offline the pairing section offers
 * the connect action, which calls [onConnect].
 */
@Composable
fun DeviceInfoPanel(
    status: SyncSnapshot,
    config: VenueConfig?,
    loadError: String?,
    pageIndex: Int,
    onConnect: () -> Unit,
) {
    val context = LocalContext.current
    // Null until loadDeviceFacts returns; meanwhile every device row falls back to the none text.
    // The producer runs once for as long as the panel stays composed.
    val facts by produceState<DeviceFacts?>(null) { value = loadDeviceFacts(context) }
    // Remembered without keys, so permissions are read once per appearance of the panel; a
    // permission granted while it is open shows only after it is reopened.
    val box = remember { BoxPermissions.read(context) }
    // The build channel decides both the updates row on page 0 and which permissions the issue
    // check counts as missing.
    val selfUpdates = BoxPermissions.selfUpdates(BuildConfig.CHANNEL)
    val sourceIssues by Diagnostics.sourceIssues.collectAsState()
    val lanReadingAt by Diagnostics.lanReadingAt.collectAsState()
    val cmsSensorIds by Diagnostics.cmsSensorIds.collectAsState()
    val cmsSensorsAt by Diagnostics.cmsSensorsAtMs.collectAsState()
    val serverOffset by Diagnostics.serverOffsetMs.collectAsState()
    val skipped by MediaHealth.skipped.collectAsState()
    val failed by MediaHealth.failed.collectAsState()
    // Ticks once a second and recomposes the panel, which keeps the issue list's nowMs current;
    // the loop ends when the panel leaves composition and produceState cancels it.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // One formatter per panel with a short date and a medium time in the default locale, shared by
    // every timestamp row and the zone rows.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM) }
    // Returns null for a missing time so each caller can substitute the none text with ?:.
    val stamp = { ms: Long? -> ms?.let { format.format(Date(it)) } }
    val none = stringResource(R.string.info_none)
    val st = status.status
    // mod rather than rem keeps the page within 0 to 4 for any index: 7 gives 2 and -1 gives 4.
    val page = pageIndex.mod(PAGES)

    Column(
        Modifier.fillMaxSize().background(Color(0xF20B0E13)).padding(horizontal = 40.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Text(stringResource(R.string.info_title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Shown one-based, so page 0 reads as 1 of 5.
            Text(stringResource(R.string.info_page_fmt, page + 1, PAGES), color = Muted, fontSize = 18.sp)
        }
        // Weight 1 lets the page body take the remaining height, keeping the close hint at the
        // bottom edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (page) {
                0 -> {
                    Section(R.string.info_section_device)
                    InfoRow(R.string.info_model, facts?.model ?: none)
                    InfoRow(R.string.info_android, facts?.android ?: none)
                    // A blank hardware id is shown as none rather than as an empty value.
                    InfoRow(R.string.info_hardware_id, facts?.hardwareId?.ifBlank { null } ?: none)
                    // Two fallbacks: facts not loaded yet gives none, while loaded facts with no
                    // IP give the no-network text.
                    InfoRow(R.string.info_ip, facts?.let { it.ip ?: stringResource(R.string.info_no_network) } ?: none)
                    InfoRow(
                        R.string.info_free_storage,
                        facts?.freeMb?.let { stringResource(R.string.info_free_storage_value, it) } ?: none,
                    )
                    Section(R.string.info_section_app)
                    InfoRow(R.string.info_version, BuildConfig.VERSION_NAME)
                    InfoRow(
                        R.string.info_updates,
                        stringResource(if (selfUpdates) R.string.info_updates_cms else R.string.info_updates_play),
                    )
                }
                1 -> {
                    Section(R.string.info_section_cms)
                    // A missing status and a missing or blank address both read as not configured,
                    // and the encryption row is then left out.
                    val address = st?.serverUrl.orEmpty()
                    InfoRow(R.string.info_cms_address, address.ifBlank { stringResource(R.string.info_not_configured) })
                    if (address.isNotBlank()) {
                        val host = IssueEvaluator.hostOf(address)
                        InfoRow(
                            R.string.info_encryption,
                            stringResource(
                                when {
                                    IssueEvaluator.isTls(address) -> R.string.cms_https
                                    host != null && !cleartextAllowed(host) -> R.string.cms_http_blocked
                                    else -> R.string.cms_http
                                },
                            ),
                        )
                    }
                    InfoRow(R.string.info_sync_state, stringResource(stateText(status.kind)))
                    InfoRow(R.string.info_last_attempt, stamp(status.lastAttemptMs) ?: none)
                    InfoRow(R.string.info_last_success, stamp(status.lastSuccessMs) ?: none)
                    status.detail?.let { InfoRow(R.string.info_sync_detail, it) }
                    InfoRow(R.string.info_key_fingerprint, status.keyFingerprint ?: none)
                    InfoRow(R.string.info_tenant, st?.tenantId ?: none)
                    InfoRow(R.string.info_device_id, st?.deviceId ?: none)
                    Section(R.string.info_section_pairing)
                    // Pairing is judged only by the presence of a device id, not by the pairing
                    // code.
                    val paired = st?.deviceId != null
                    InfoRow(R.string.info_paired, stringResource(if (paired) R.string.info_yes else R.string.info_no))
                    st?.pairingCode?.let { InfoRow(R.string.info_pairing_code, it) }
                    // stamp returns non-null for a non-null time, so the assertion holds for this
                    // row.
                    st?.pairingExpiresAt?.let { InfoRow(R.string.info_code_valid_until, stamp(it)!!) }
                    if (!paired) Text(stringResource(R.string.info_pairing_howto), color = Muted, fontSize = 16.sp)
                    // The connect button and its hint appear only while sync reports OFFLINE; a
                    // click goes straight to onConnect.
                    if (status.kind == SyncKind.OFFLINE) {
                        Text(
                            stringResource(R.string.info_demo_connect),
                            Modifier.clip(RoundedCornerShape(8.dp)).background(Accent).clickable(onClick = onConnect)
                                .padding(horizontal = 18.dp, vertical = 8.dp),
                            color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(stringResource(R.string.info_demo_connect_hint), color = Muted, fontSize = 16.sp)
                    }
                }
                2 -> {
                    Section(R.string.info_section_config)
                    InfoRow(R.string.info_config_version, config?.version?.toString() ?: none)
                    // Covers both a missing status and a status without a config version, showing
                    // one note instead of empty rows.
                    if (st?.configVersion == null) {
                        Text(stringResource(R.string.info_cfg_none), color = Muted, fontSize = 16.sp)
                    } else {
                        // Within this branch st is known non-null, so its fields are read without
                        // safe calls.
                        InfoRow(R.string.info_cfg_version, st.configVersion.toString())
                        InfoRow(R.string.info_cfg_issued, stamp(st.issuedAt) ?: none)
                        InfoRow(R.string.info_cfg_expires, stamp(st.expiresAt) ?: none)
                        // Only the first 16 characters of the hash are shown to keep the row on
                        // one line.
                        InfoRow(R.string.info_cfg_hash, st.configHash?.take(16) ?: none)
                        st.note?.let { InfoRow(R.string.info_cfg_note, it) }
                    }
                    // Evaluated on every recomposition, so at least once a second through now; the
                    // issue list therefore reflects clock skew and expiry as they change.
                    val issues = IssueEvaluator.evaluate(
                        DiagnosticsInput(
                            sync = status,
                            config = config,
                            loadError = loadError,
                            nowMs = now,
                            serverOffsetMs = serverOffset,
                            sourceIssues = sourceIssues,
                            cmsSensorIds = cmsSensorIds,
                            cleartextAllowed = ::cleartextAllowed,
                            missingPermissions = BoxPermissions.missing(box, selfUpdates),
                            mediaSkipped = skipped,
                            mediaFailed = failed,
                        ),
                    )
                    Text(
                        if (issues.isEmpty()) stringResource(R.string.info_issues_none)
                        else stringResource(R.string.info_issues_count, issues.size),
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // At most MAX_ISSUES lines are listed: with 9 issues, 6 are shown and the line
                    // below reports the remaining 3.
                    issues.take(MAX_ISSUES).forEach { Text("• " + issueText(it), color = Accent, fontSize = 16.sp) }
                    if (issues.size > MAX_ISSUES) {
                        Text(stringResource(R.string.info_issues_more, issues.size - MAX_ISSUES), color = Muted, fontSize = 16.sp)
                    }
                }
                3 -> {
                    Section(R.string.info_section_sources)
                    // Zones are shown in the config map's iteration order; an absent config or map
                    // gives an empty list and the no-sources note.
                    val zones = config?.zones.orEmpty().entries.toList()
                    if (zones.isEmpty()) Text(stringResource(R.string.info_sources_none), color = Muted, fontSize = 16.sp)
                    // Zone names resolve in the first configured language, or in English when
                    // there is no config.
                    val lang = config?.global?.let { configuredLanguages(it).first() } ?: "en"
                    // A zone with LAN sources gets LanZoneRow, any other zone FeedZoneRow; both
                    // take the same arguments in the same order, and the index only sets the top
                    // gap.
                    zones.forEachIndexed { i, (zoneId, zone) ->
                        val row = if (zone.sources.isNotEmpty()) {
                            LanZoneRow(
                                zone.name.resolve(lang), zone, sourceIssues[zoneId], cmsSensorsAt,
                                cmsSensorIds.orEmpty(), lanReadingAt[zoneId], format, i,
                            )
                        } else {
                            FeedZoneRow(
                                zone.name.resolve(lang), zone, sourceIssues[zoneId], cmsSensorsAt,
                                cmsSensorIds.orEmpty(), lanReadingAt[zoneId], format, i,
                            )
                        }
                        // Invoked with the current composer and a changed value of 0, so every
                        // argument is treated as possibly changed.
                        row(currentComposer, 0)
                    }
                }
                else -> {
                    Section(R.string.info_section_radio)
                    // The radio flows are collected only while this page is shown and stop when
                    // another page replaces it.
                    val radio by Radio.status.collectAsState()
                    val settings by Radio.settings.collectAsState()
                    val boxSound by Radio.boxSound.collectAsState()
                    val soundClips by Radio.soundClips.collectAsState()
                    InfoRow(R.string.info_radio_state, stringResource(radioText(radio.state)))
                    InfoRow(R.string.info_radio_station, settings?.name ?: none)
                    InfoRow(R.string.info_radio_stream, settings?.url?.let(IssueEvaluator::safeUrl) ?: none)
                    // While any sound clip is playing, the volume row says the radio is ducked;
                    // otherwise the stored fraction is truncated to a percentage, so 0.35 shows 35
                    // and 0.999 shows 99.
                    InfoRow(
                        R.string.info_radio_volume,
                        if (soundClips > 0) stringResource(R.string.info_radio_volume_ducked)
                        else settings?.let { stringResource(R.string.info_radio_volume_value, (it.volume * 100).toInt()) } ?: none,
                    )
                    InfoRow(
                        R.string.info_radio_box_sound,
                        when (boxSound) {
                            BoxSound.MUTED -> stringResource(R.string.info_radio_box_muted)
                            BoxSound.QUIET -> stringResource(R.string.info_radio_box_quiet)
                            BoxSound.OK -> stringResource(R.string.info_src_ok)
                        },
                    )
                    val clock = DateTimeFormatter.ofPattern("HH:mm")
                    // Local time uses the venue zone taken from the config, falling back to the
                    // device zone when there is no config.
                    val venueZone = config?.global?.let(ContentValidity::zoneOf) ?: ZoneId.systemDefault()
                    InfoRow(R.string.info_local_time, ZonedDateTime.now(venueZone).format(clock))
                    config?.global?.worldClocks?.takeIf { it.isNotEmpty() }?.let { clocks ->
                        Section(R.string.info_world_clocks)
                        clocks.forEach { c ->
                            val time = runCatching { ZonedDateTime.now(ZoneId.of(c.timezone)).format(clock) }.getOrNull()
                            Text("${c.city}  ${time ?: none}", color = Color.White, fontSize = 16.sp)
                        }
                    }
                }
            }
        }
        // The close hint sits below the weighted body, so it stays at the bottom on every page.
        Text(stringResource(R.string.info_close_hint), color = Muted, fontSize = 14.sp)
    }
}

/** One zone fed by LAN sources: each source's protocol, address, format, poll and credential, then state and last reading. */
fun lanZoneRow(
    name: String, config: ZoneConfig, issue: SourceIssue?, cmsPolledAt: Long?, cmsSensorIds: Set<String>,
    lastReadingAt: Long?, format: DateFormat, index: Int, composer: Composer, changed: Int,
) = invokeComposable(composer, changed) {
    // Only zones after the first get a 6 dp top gap, so the first sits directly under the section
    // heading.
    Column(Modifier.padding(top = if (index > 0) 6.dp else 0.dp)) {
        Text(name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        config.sources.forEach { SourceLine(it) }
        SourceState(issue)
        // Without a recorded LAN reading, the row shows the no-reading text rather than a time.
        InfoRow(R.string.info_src_last, lastReadingAt?.let { format.format(Date(it)) } ?: stringResource(R.string.info_src_no_reading))
    }
}

/** One zone without LAN sources: demo, manual or the CMS sensor feed, and whether the CMS delivers its sensor. */
fun feedZoneRow(
    name: String, config: ZoneConfig, issue: SourceIssue?, cmsPolledAt: Long?, cmsSensorIds: Set<String>,
    lastReadingAt: Long?, format: DateFormat, index: Int, composer: Composer, changed: Int,
) = invokeComposable(composer, changed) {
    Column(Modifier.padding(top = if (index > 0) 6.dp else 0.dp)) {
        Text(name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        val sensor = config.sensorId
        InfoRow(
            R.string.info_src_type,
            stringResource(
                when {
                    // Demo mode wins even when a sensor id is set; a sensor id without demo means
                    // the CMS feed, and neither means manual entry.
                    config.dataMode == DataMode.DEMO -> R.string.info_src_demo
                    sensor != null -> R.string.info_src_cms
                    else -> R.string.info_src_manual
                },
            ),
        )
        // Sensor, poll and delivery rows apply only to CMS-fed zones, so demo zones show the type
        // and state alone.
        if (sensor != null && config.dataMode != DataMode.DEMO) {
            InfoRow(R.string.info_src_sensor, sensor)
            InfoRow(
                R.string.info_src_cms_polled,
                cmsPolledAt?.let { format.format(Date(it)) } ?: stringResource(R.string.info_src_no_poll),
            )
            // Delivery is judged only after at least one CMS poll; before that no verdict appears.
            // A delivered sensor is shown muted, a missing one in the failing colour.
            if (cmsPolledAt != null) {
                Text(
                    stringResource(if (sensor in cmsSensorIds) R.string.info_src_delivered else R.string.info_src_not_delivered),
                    color = if (sensor in cmsSensorIds) Muted else Failing, fontSize = 16.sp,
                )
            }
        }
        SourceState(issue)
    }
}

/** Calls [content] as the Compose compiler calls a composable lambda: with the composer and the changed flags. */
@Suppress("UNCHECKED_CAST")
private fun invokeComposable(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, changed)

/**
 * Describes one configured source: MQTT sources read the broker URL and topic, others the HTTP
 * URL, poll interval and credential.
 */
@Composable
private fun SourceLine(source: SourceConfig) {
    val http = source.http
    val mqtt = source.mqtt
    // The URL follows the transport, so it is null when the matching HTTP or MQTT block is absent;
    // the protocol then falls through to plain HTTP.
    val url = if (source.transport == SensorSourceType.MQTT) mqtt?.brokerUrl else http?.url
    val host = url?.let(IssueEvaluator::hostOf)
    val tls = url != null && IssueEvaluator.isTls(url)
    // MQTT is labelled only by TLS and is not checked against the cleartext policy; HTTP without
    // TLS is marked blocked when the platform refuses cleartext to its host.
    val protocol = when {
        source.transport == SensorSourceType.MQTT -> if (tls) R.string.proto_mqtts else R.string.proto_mqtt
        tls -> R.string.proto_https
        host != null && !cleartextAllowed(host) -> R.string.proto_http_blocked
        else -> R.string.proto_http
    }
    InfoRow(R.string.info_src_protocol, "${source.id} · ${stringResource(protocol)}")
    url?.let { InfoRow(R.string.info_src_url, IssueEvaluator.safeUrl(it)) }
    mqtt?.let { InfoRow(R.string.info_src_topic, it.topic) }
    InfoRow(
        R.string.info_src_format,
        if (source.adapter == "canonical") stringResource(R.string.format_canonical)
        else stringResource(R.string.format_mapped, source.adapter),
    )
    http?.let { InfoRow(R.string.info_src_poll, stringResource(R.string.info_src_poll_value, it.pollSeconds)) }
    // The HTTP credential reference takes precedence; the MQTT one is used only when there is no
    // HTTP block.
    val cred = http?.credentialRef ?: mqtt?.credentialRef
    InfoRow(R.string.info_src_cred, cred ?: stringResource(R.string.info_none))
}

/**
 * Shows OK in white when the zone has no issue, otherwise the failing text in the failing colour.
 */
@Composable
private fun SourceState(issue: SourceIssue?) {
    Row {
        Text(stringResource(R.string.info_src_state), Modifier.width(240.dp), color = Muted, fontSize = 16.sp)
        Text(
            if (issue == null) stringResource(R.string.info_src_ok)
            else stringResource(R.string.info_src_failing, "${issue.source.name} ${issue.reason}".trim()),
            color = if (issue == null) Color.White else Failing, fontSize = 16.sp,
        )
    }
}

/**
 * A page section heading in the accent colour, with extra top padding to separate it from the rows
 * above.
 */
@Composable
private fun Section(title: Int) {
    Text(
        stringResource(title), Modifier.padding(top = 8.dp),
        color = Accent, fontSize = 19.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * A fixed 240 dp label column keeps all values aligned; values use a monospace font so ids and
 * hashes line up.
 */
@Composable
private fun InfoRow(label: Int, value: String) {
    Row {
        Text(stringResource(label), Modifier.width(240.dp), color = Muted, fontSize = 16.sp)
        Text(value, color = Color.White, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
    }
}

/** The issue's text: each string takes the subject and the detail as its first and second argument. */
@Composable
private fun issueText(issue: Issue): String = stringResource(
    when (issue.code) {
        IssueCode.NOT_PAIRED -> R.string.issue_not_paired
        IssueCode.UNPAIRED -> R.string.issue_unpaired
        IssueCode.TRIAL_ENDED -> R.string.issue_trial_ended
        IssueCode.SYNC_FAILED -> R.string.issue_sync_failed
        IssueCode.SYNC_REJECTED -> R.string.issue_sync_rejected
        IssueCode.CONFIG_EXPIRED -> R.string.issue_config_expired
        IssueCode.CONFIG_FALLBACK -> R.string.issue_config_fallback
        IssueCode.CLOCK_SKEW -> R.string.issue_clock_skew
        IssueCode.SOURCE_DOWN -> R.string.issue_source_down
        IssueCode.CMS_SENSOR_MISSING -> R.string.issue_cms_sensor_missing
        IssueCode.CLEARTEXT_BLOCKED -> R.string.issue_cleartext_blocked
        // One code covers two permissions; the subject selects the install or the overlay text.
        IssueCode.PERMISSION_MISSING ->
            if (issue.subject == BoxPermissions.INSTALLS) R.string.issue_perm_installs else R.string.issue_perm_overlay
        IssueCode.MEDIA_SKIPPED -> R.string.issue_media_skipped
        IssueCode.MEDIA_FAILED -> R.string.issue_media_failed
    },
    issue.subject, issue.detail,
)

/**
 * An exhaustive when over the enum, so adding a SyncKind value without a string here fails to
 * compile.
 */
private fun stateText(kind: SyncKind): Int = when (kind) {
    SyncKind.NOT_CONFIGURED -> R.string.info_not_configured
    SyncKind.OFFLINE -> R.string.info_state_offline
    SyncKind.AWAITING_PAIRING -> R.string.info_state_waiting
    SyncKind.SYNCED -> R.string.info_state_synced
    SyncKind.REJECTED -> R.string.info_state_rejected
    SyncKind.UNPAIRED -> R.string.info_state_unpaired
    SyncKind.FAILED -> R.string.info_state_failed
    SyncKind.TRIAL_ENDED -> R.string.info_state_trial_ended
}

/**
 * An exhaustive when like stateText: every RadioState value must map to a string.
 */
private fun radioText(state: RadioState): Int = when (state) {
    RadioState.OFF -> R.string.info_radio_off
    RadioState.CONNECTING -> R.string.info_radio_connecting
    RadioState.PLAYING -> R.string.info_radio_playing
    RadioState.RETRYING -> R.string.info_radio_retrying
    RadioState.PAUSED -> R.string.info_radio_paused
}
