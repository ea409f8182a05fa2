/*
 * Holds one page's rows in order; entries keeps only the Entry rows' items, in the same order.
 */
package com.galbenex.showcase

import com.galbenex.model.ShowcaseItem

data class Page(val rows: List<PageRow>) {
    val entries: List<ShowcaseItem> get() = rows.filterIsInstance<PageRow.Entry>().map { it.item }
}
