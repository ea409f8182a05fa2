package com.galbenex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.model.AudioMode
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ShowcaseContent
import com.galbenex.showcase.PosterType
import com.galbenex.ui.MarkedText
import com.galbenex.ui.MediaBackground
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.resolve

/**
 * The SPECIAL poster in one of the [PosterType] layouts, over its own picture (the item's media):
 * `full`, `centred`, `card` and `badge-corner` put the text over the whole picture; `left` and
 * `right` set it on a side panel, `band-bottom` on a band under the picture, each taking what
 * [PosterType.pictureShare] leaves.
 */
@Composable
fun PosterBody(
    kind: String,
    item: PlaylistItem,
    content: ShowcaseContent,
    audio: AudioMode,
    colors: ShowcaseColors,
    lang: String,
    portrait: Boolean,
    light: Boolean,
    modifier: Modifier,
) {
    val headline = content.title?.resolve(lang).orEmpty()
    val size = PosterType.headlineSp(PosterType.headlineStep(headline), portrait, kind)
    val lineSize = PosterType.lineSp(portrait, kind)
    val align = if (kind == "centred" || kind == "card") TextAlign.Center else TextAlign.Start
    val text = @Composable { mod: Modifier ->
        Column(
            mod.antiBurnIn().languageFade(), verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = if (align == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // The corner layout puts the badge in the corner instead.
            if (kind != "badge-corner") content.badge?.let { ShowcaseBadge(it.resolve(lang), colors, portrait) }
            MarkedText(
                headline, color = colors.text, fontSize = size.sp, lineHeight = (size * 1.17f).sp,
                fontWeight = FontWeight.Bold, textAlign = align, maxLines = PosterType.headlineLines(kind, portrait), overflow = TextOverflow.Ellipsis,
            )
            content.subtitle?.let {
                MarkedText(
                    it.resolve(lang), color = colors.secondary, fontSize = lineSize.sp, lineHeight = (lineSize * 1.2f).sp, textAlign = align,
                    maxLines = PosterType.lineLines(kind, portrait), overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    val picture = @Composable { mod: Modifier -> MediaBackground(item.media, audio, mod) }
    val share = PosterType.pictureShare(kind, portrait)
    // Text straight over the picture gets a scrim of the panel; the light panel needs more of it.
    val scrim = colors.panel.copy(alpha = if (light) 0.6f else 0.5f)
    Box(modifier.fillMaxSize()) {
        when {
            kind == "band-bottom" || (portrait && PosterType.hasPanel(kind)) -> Column(Modifier.fillMaxSize()) {
                picture(Modifier.fillMaxWidth().weight(share))
                Box(Modifier.fillMaxWidth().weight(1f - share).background(colors.panel), contentAlignment = Alignment.CenterStart) {
                    text(Modifier.padding(horizontal = 48.dp, vertical = 24.dp))
                }
            }
            PosterType.hasPanel(kind) -> Row(Modifier.fillMaxSize()) {
                val panel = @Composable {
                    Box(Modifier.fillMaxHeight().weight(1f - share).background(colors.panel), contentAlignment = Alignment.CenterStart) {
                        text(Modifier.padding(horizontal = 40.dp))
                    }
                }
                if (kind == "left") panel()
                picture(Modifier.fillMaxHeight().weight(share))
                if (kind == "right") panel()
            }
            else -> {
                picture(Modifier.fillMaxSize())
                when (kind) {
                    "centred" -> {
                        Box(Modifier.fillMaxSize().background(scrim))
                        text(Modifier.align(Alignment.Center).padding(horizontal = 64.dp))
                    }
                    "card" -> text(
                        Modifier.align(Alignment.Center).fillMaxWidth(if (PosterType.narrow(kind, portrait)) 0.6f else 0.86f)
                            .background(colors.panel.copy(alpha = 0.85f), RoundedCornerShape(28.dp)).padding(36.dp),
                    )
                    else -> {
                        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, scrim, colors.panel.copy(alpha = 0.85f)))))
                        text(Modifier.align(Alignment.BottomStart).padding(horizontal = 48.dp, vertical = 40.dp))
                        if (kind == "badge-corner") content.badge?.let {
                            Box(Modifier.align(Alignment.TopEnd).padding(top = 110.dp, end = 48.dp).antiBurnIn()) {
                                ShowcaseBadge(it.resolve(lang), colors, portrait)
                            }
                        }
                    }
                }
            }
        }
    }
}
