package com.galbenex.ui

import androidx.compose.runtime.Composer
import com.galbenex.data.SourceIssue
import com.galbenex.model.ZoneConfig
import java.text.DateFormat

/** Capturing lambda for an info-panel list item. */
class DeviceInfoPanelLambda8(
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
     * Captured values are passed positionally, so their order must match deviceInfoPanelItem8's
     * parameter list.
     */
    override fun invoke(comp: Composer, rev: Int) =
        deviceInfoPanelItem8(name, config, issue, firstSeen, seen, lastSeen, format, index, comp, rev)
}
