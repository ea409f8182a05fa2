package com.galbenex.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.model.AudioMode
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ShowcaseContent
import com.galbenex.showcase.Page
import com.galbenex.showcase.PageRow
import com.galbenex.ui.MarkedText
import com.galbenex.ui.MediaBackground
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.resolve
import com.galbenex.ui.safePadding

/**
 * GALLERY layout: the current page's picture (its item's image) filling the frame above
 * [bottomReserve], with the item's name and description over its foot; a section's QR page
 * shows its code instead.
 */
@Composable
fun GalleryLayout(
    content: ShowcaseContent,
    item: PlaylistItem,
    pages: List<Page>,
    pageIndex: Int,
    colors: ShowcaseColors,
    lang: String,
    audio: AudioMode,
    bottomReserve: Dp,
) {
    val page = pages.getOrElse(pageIndex) { pages.first() }
    val pad = safePadding()
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    Box(Modifier.fillMaxSize().padding(bottom = bottomReserve)) {
        val qr = page.rows.filterIsInstance<PageRow.Qr>().firstOrNull()
        if (qr != null) {
            QrPage(qr, colors, lang, portrait, Modifier.align(Alignment.Center).languageFade())
            return@Box
        }
        val entry = page.entries.firstOrNull() ?: return@Box
        MediaBackground(entry.image, audio, Modifier.fillMaxSize())
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, colors.panel.copy(alpha = 0.8f))))
                .padding(start = pad, end = pad, top = 48.dp, bottom = 20.dp).antiBurnIn().languageFade(),
        ) {
            MarkedText(entry.name.resolve(lang), color = colors.text, fontSize = 36.sp, lineHeight = 43.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            entry.description?.let {
                MarkedText(it.resolve(lang), color = colors.secondary, fontSize = 22.sp, lineHeight = 26.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
