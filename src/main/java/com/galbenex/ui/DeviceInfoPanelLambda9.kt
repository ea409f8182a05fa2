package com.galbenex.ui

import androidx.compose.runtime.Composer
import com.galbenex.data.SourceIssue
import com.galbenex.model.ZoneConfig
import java.text.DateFormat

/** See [DeviceInfoPanelLambda8]. */
class DeviceInfoPanelLambda9(
    private val name: String,
    private val config: ZoneConfig,
    private val issue: SourceIssue?,
    private val firstSeen: Long?,
    private val seen: Set<String>,
    private val lastSeen: Long?,
    private val format: DateFormat,
    private val index: Int,
) : (Composer, Int) -> Unit {
    /**
     * Captured values are passed positionally, so their order must match deviceInfoPanelItem9's
     * parameter list.
     */
    override fun invoke(comp: Composer, rev: Int) =
        deviceInfoPanelItem9(name, config, issue, firstSeen, seen, lastSeen, format, index, comp, rev)
}
