package com.galbenex.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.model.ShowcaseContent
import com.galbenex.model.ShowcaseItem
import com.galbenex.showcase.Page
import com.galbenex.showcase.PageRow
import com.galbenex.showcase.TagLabels
import com.galbenex.ui.GlassCard
import com.galbenex.ui.MarkedText
import com.galbenex.ui.rememberBitmap
import com.galbenex.ui.resolve

/**
 * CARDS layout (packages): the title block over the current page's packages, side by side in
 * landscape and stacked in portrait, or the page's section QR.
 */
@Composable
fun CardsLayout(
    content: ShowcaseContent,
    pages: List<Page>,
    colors: ShowcaseColors,
    lang: String,
    portrait: Boolean,
    modifier: Modifier,
    landscapeReserve: Int,
    pageIndex: MutableIntState,
) {
    val page = pages.getOrElse(pageIndex.intValue) { pages.first() }
    Column(modifier) {
        ShowcaseTitle(content, colors, lang, portrait)
        val area = Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp, bottom = footerRoom(portrait, landscapeReserve).dp)
        val qr = page.rows.filterIsInstance<PageRow.Qr>().firstOrNull()
        when {
            qr != null -> QrPage(qr, colors, lang, portrait, area)
            portrait -> Column(area, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                page.entries.forEach { PackageCard(it, colors, lang, portrait, Modifier.weight(1f).fillMaxWidth()) }
            }
            else -> Row(area, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                page.entries.forEach { PackageCard(it, colors, lang, portrait, Modifier.weight(1f).fillMaxSize()) }
            }
        }
    }
}

/** One package: picture, badge, name, meta, description, tags and, at the foot, the price. */
@Composable
private fun PackageCard(item: ShowcaseItem, colors: ShowcaseColors, lang: String, portrait: Boolean, modifier: Modifier) {
    GlassCard(modifier, containerColor = colors.panel.copy(alpha = 0.72f)) {
        Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Portrait cards are short, so only landscape ones show the picture.
            item.image?.takeIf { !portrait }?.let { rememberBitmap(it) }?.let {
                Image(it, null, Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
            }
            item.badge?.let { ShowcaseBadge(it.resolve(lang), colors, portrait) }
            MarkedText(item.name.resolve(lang), color = colors.text, fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            item.meta?.let { Text(it.resolve(lang), color = colors.accentText, fontSize = 18.sp, maxLines = 1) }
            item.description?.let {
                MarkedText(it.resolve(lang), color = colors.secondary, fontSize = 18.sp, lineHeight = 22.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            if (item.tags.isNotEmpty()) {
                Text(item.tags.joinToString(" · ") { TagLabels.label(it, lang) }, color = colors.secondary, fontSize = 16.sp, maxLines = 1)
            }
            Spacer(Modifier.weight(1f))
            PriceText(item.price, colors, lang, 34.sp)
        }
    }
}
