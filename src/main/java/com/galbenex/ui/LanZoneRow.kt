package com.galbenex.ui

import androidx.compose.runtime.Composer
import com.galbenex.data.SourceIssue
import com.galbenex.model.ZoneConfig
import java.text.DateFormat

/** Capturing lambda for an info-panel list item. */
class LanZoneRow(
    private val name: String,
    private val config: ZoneConfig,
    private val issue: SourceIssue?,
    private val cmsPolledAt: Long?,
    private val cmsSensorIds: Set<String>,
    private val lastReadingAt: Long?,
    private val format: DateFormat,
    private val index: Int,
) : (Composer, Int) -> Unit {
    /**
     * Captured values are passed positionally, so their order must match lanZoneRow's
     * parameter list.
     */
    override fun invoke(composer: Composer, changed: Int) =
        lanZoneRow(name, config, issue, cmsPolledAt, cmsSensorIds, lastReadingAt, format, index, composer, changed)
}
