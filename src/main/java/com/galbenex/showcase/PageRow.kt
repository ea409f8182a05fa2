/*
 * A page row is one of three kinds: a showcase item, a localized header, or a QR configuration
 * whose title may be null.
 */
package com.galbenex.showcase

import com.galbenex.model.LocalizedText
import com.galbenex.model.QrConfig
import com.galbenex.model.ShowcaseItem

sealed interface PageRow {
    data class Entry(val item: ShowcaseItem) : PageRow

    data class Header(val title: LocalizedText) : PageRow

    data class Qr(
        val qr: QrConfig,
        val title: LocalizedText?,
    ) : PageRow
}
