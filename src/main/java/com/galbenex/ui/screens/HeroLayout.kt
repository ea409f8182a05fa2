package com.galbenex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ShowcaseContent
import com.galbenex.showcase.OfferCountdown
import com.galbenex.showcase.OfferSchedule
import com.galbenex.showcase.Page
import com.galbenex.showcase.PosterType
import com.galbenex.ui.MarkedText
import com.galbenex.ui.resolve
import java.time.ZonedDateTime

/**
 * HERO layout (special, notice, promo QR). The page's first item is the offer: its name is the
 * headline when the content has no title, and its price shows under it. The countdown to the
 * offer's end shows when the content asks for it, the other items read as schedule lines
 * ([OfferSchedule]), and the content's link and Wi-Fi QR codes sit beside (below in portrait).
 */
@Composable
fun HeroLayout(
    item: PlaylistItem,
    now: ZonedDateTime,
    content: ShowcaseContent,
    pages: List<Page>,
    colors: ShowcaseColors,
    lang: String,
    portrait: Boolean,
    modifier: Modifier,
) {
    val entries = pages.firstOrNull()?.entries.orEmpty()
    val offer = entries.firstOrNull()
    val headline = content.title?.resolve(lang)?.takeIf { it.isNotBlank() } ?: offer?.name?.resolve(lang).orEmpty()
    val line = (content.subtitle ?: offer?.description)?.resolve(lang)
    val countdown = if (content.countdown) OfferCountdown.label(item, offer, now) else null
    val schedule = OfferSchedule.lines(entries.map { it.name.resolve(lang) to it.meta?.resolve(lang).orEmpty() })
    // The headline shares the frame with the price, countdown and codes, so it takes the poster's
    // size step after the one its length gives. Beside the codes (landscape) the text has a side
    // panel's width, so it takes the sizes of a poster's narrow `left` panel.
    val size = PosterType.headlineSp(PosterType.headlineStep(headline) + 1, portrait, "left")
    val lineSize = PosterType.lineSp(portrait, "left")
    val text = @Composable { mod: Modifier ->
        Column(mod, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content.badge?.let { ShowcaseBadge(it.resolve(lang), colors, portrait) }
            MarkedText(
                headline, color = colors.text, fontSize = size.sp, lineHeight = (size * 1.17f).sp,
                fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
            line?.let {
                MarkedText(it, color = colors.secondary, fontSize = lineSize.sp, lineHeight = (lineSize * 1.2f).sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            PriceText(offer?.price, colors, lang, 56.sp)
            countdown?.let {
                Text(
                    countdownText(it, lang),
                    Modifier.background(colors.accent, RoundedCornerShape(50)).padding(horizontal = 20.dp, vertical = 6.dp),
                    color = colors.onAccent, fontSize = 26.sp, lineHeight = 31.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            schedule.forEach { Text(it, color = colors.text, fontSize = 26.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
    val codes = @Composable {
        content.qr?.takeIf { it.url.isNotBlank() }?.let { QrLink(it, colors, lang, 220.dp) }
        content.wifi?.let { WifiCard(it, colors, lang, 220.dp) }
    }
    if (portrait) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(36.dp)) {
            text(Modifier)
            Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(32.dp)) { codes() }
        }
    } else {
        Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(40.dp)) {
            text(Modifier.weight(1f))
            codes()
        }
    }
}
