/*
 * Composes the whole showcase screen as layers inside one black full-size Box. It first picks a
 * poster layout, which is only possible for the SPECIAL template. Without one, it draws a media
 * background and then a tint overlay chosen by layout kind. Next comes the body layout for the
 * kind, followed by the footer and the page indicator, which go in different places in portrait
 * and in landscape, and the sponsor label. The body padding and the header inset are computed once
 * and shared by the layouts, and the pageIndex state is read by the body, the footer and the
 * indicator alike.
 */
package com.galbenex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.AudioMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LogoPosition
import com.galbenex.model.PlaylistItem
import com.galbenex.model.ShowcaseContent
import com.galbenex.model.ShowcaseTemplate
import com.galbenex.showcase.LayoutKind
import com.galbenex.showcase.Page
import com.galbenex.showcase.Paginator
import com.galbenex.showcase.PosterType
import com.galbenex.ui.LOGO_HEIGHT_DP
import com.galbenex.ui.MediaBackground
import com.galbenex.ui.MarkedText
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.logoBoxWidthDp
import com.galbenex.ui.resolve
import com.galbenex.ui.t
import com.galbenex.ui.tabular
import java.time.ZonedDateTime

/**
 * ShowcaseScreen gövdesi: arka plan, düzen, alt şerit, sayfa göstergesi ve
 * sponsor etiketi.
 */
class ShowcaseScreenContent(
    private val content: ShowcaseContent,
    private val kind: LayoutKind,
    private val item: PlaylistItem,
    private val audio: AudioMode,
    private val light: Boolean,
    private val portrait: Boolean,
    private val colors: ShowcaseColors,
    private val pages: List<Page>,
    private val pad: Dp,
    private val bottomInset: Dp,
    private val global: GlobalConfig,
    private val lang: String,
    private val hasFooter: Boolean,
    private val now: ZonedDateTime,
    private val landscapeReserve: Int,
    private val pageIndex: MutableIntState,
) {

    /**
     * Later children of the Box are drawn over earlier ones, so the order is background, then
     * overlay, then body, then footer and indicator, then sponsor label; moving a block changes
     * what covers what.
     */
    @Composable
    fun Content() {
        // Siyah zemin.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Null for every template except SPECIAL, and also when the content has no poster.
            val posterLayout = if (content.template == ShowcaseTemplate.SPECIAL) {
                content.poster?.let { PosterType.layout(it.layout) }
            } else null
            // A poster layout paints its own backdrop, so the media background is skipped
            // entirely; audio is still passed even when GALLERY gives a null source.
            if (posterLayout == null) {
                // GALLERY "resimler" modu: arka planda video/resim oynamaz.
                MediaBackground(
                    source = if (kind == LayoutKind.GALLERY) null else item.media,
                    audio = audio,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Only the landscape LIST gradient uses this, as the alpha of its left, darker end.
            val dim = if (light) 0.82f else 0.72f
            // With a poster layout no tint overlay is added at all, whatever the kind.
            if (posterLayout != null) {
                // Poster şablonu kendi fullscreen arka planını çizer.
            } else
                when (kind) {
                    // LIST portrait: yarı saydam panel; yatay: solda
                    // koyulaşan degrade.
                    LayoutKind.LIST -> if (portrait) {
                        // A flat tint across the whole screen, at alpha 0.84 in light mode or 0.74
                        // otherwise.
                        Box(
                            Modifier.fillMaxSize().background(
                                colors.panel.copy(alpha = if (light) 0.84f else 0.74f),
                            ),
                        )
                    } else {
                        // Fades from dim (0.82 or 0.72) at the start edge to 0.5 at the end edge,
                        // so text on the left sits on the darker side.
                        Box(
                            Modifier.fillMaxSize().background(
                                Brush.horizontalGradient(
                                    listOf(
                                        colors.panel.copy(alpha = dim),
                                        colors.panel.copy(alpha = 0.5f),
                                    ),
                                ),
                            ),
                        )
                    }
                    // CARDS and HERO share one lighter flat tint, 0.55 in light mode and 0.5
                    // otherwise, so more of the media shows through.
                    LayoutKind.CARDS, LayoutKind.HERO -> Box(
                        Modifier.fillMaxSize().background(
                            colors.panel.copy(
                                alpha = if (light) 0.55f
                                else 0.5f,
                            ),
                        ),
                    )
                    // GALLERY gets no overlay.
                    LayoutKind.GALLERY -> Unit
                }

            // Portrait'te alt şerit için yer ayrılır.
            val footerBand = if (portrait && (content.footer != null || pages.size > 1)) PORTRAIT_FOOTER_BAND else 0.dp
            // Example with pad = 24dp in landscape: top = 64dp and bottom = 24dp + bottomInset. In
            // portrait the top also clears the logo height plus 20dp. Padding is applied before
            // antiBurnIn and languageFade, so those effects act on the already inset area.
            val bodyModifier = Modifier
                .fillMaxSize()
                .padding(
                    start = pad,
                    top = if (portrait) pad + LOGO_HEIGHT_DP.dp + 20.dp else pad + 40.dp,
                    end = pad,
                    bottom = pad + bottomInset + footerBand,
                )
                .antiBurnIn()
                .languageFade()
            // Başlık, logo kutusu genişliği (+24dp) kadar logonun olduğu
            // taraftan içeri itilir — ikisi aynı noktaya denk gelmesin.
            val logoRight = global.logoPosition == LogoPosition.TOP_RIGHT
            // For example, a logo box 180dp wide gives a clearance of 204dp.
            val logoClear = logoBoxWidthDp(global).dp + 24.dp
            // Portrait needs no side inset because the body's top padding already sits below the
            // logo. Any logo position other than TOP_RIGHT pushes the header in from the start
            // side.
            val headerInset = when {
                portrait -> PaddingValues()
                logoRight -> PaddingValues(end = logoClear)
                else -> PaddingValues(start = logoClear)
            }
            when (kind) {
                // Only LIST and CARDS are wrapped with LocalHeaderInset; HERO and GALLERY read
                // whatever value an outer provider gives.
                LayoutKind.LIST -> CompositionLocalProvider(
                    LocalHeaderInset provides headerInset,
                ) {
                    // landscapeReserve and the pageIndex state object itself are handed to the
                    // layout rather than a page number.
                    ListLayout(content, pages, colors, lang, portrait, bodyModifier, landscapeReserve, pageIndex)
                }
                LayoutKind.CARDS -> CompositionLocalProvider(
                    LocalHeaderInset provides headerInset,
                ) {
                    CardsLayout(content, pages, colors, lang, portrait, bodyModifier, landscapeReserve, pageIndex)
                }
                // PosterBody starts from a fresh full-size modifier instead of bodyModifier. It
                // therefore gets no side or top padding, no anti burn-in and no language fade,
                // only the bottom reserve.
                LayoutKind.HERO -> if (posterLayout != null) {
                    PosterBody(
                        kind = posterLayout,
                        item = item,
                        content = content,
                        audio = audio,
                        colors = colors,
                        lang = lang,
                        portrait = portrait,
                        light = light,
                        modifier = Modifier
                            .fillMaxSize()
                            // Yatayda footer varsa alt bant için 42dp pay.
                            .padding(bottom = pad + bottomInset + if (portrait || !hasFooter) 0.dp else Paginator.LANDSCAPE_FOOTER.dp),
                    )
                } else HeroLayout(
                    item, now, content, pages, colors, lang, portrait,
                    // Yatayda footer varsa alt bant için 42dp pay.
                    bodyModifier.padding(bottom = if (portrait || !hasFooter) 0.dp else Paginator.LANDSCAPE_FOOTER.dp),
                )
                LayoutKind.GALLERY -> {
                    // Reading intValue here makes this branch recompose whenever the page changes.
                    val pg = pageIndex.intValue
                    // Portrait: grid footer şeridinin ÜSTÜNDE kalsın.
                    GalleryLayout(content, item, pages, pg, colors, lang, audio, if (portrait) pad + bottomInset + PORTRAIT_FOOTER_BAND + 8.dp else 110.dp)
                }
            }

            // Portrait alt şerit: footer ve sayfa göstergesi.
            if (portrait) {
                // Gets the page count and the zero-based current page; the band it fills is the
                // same footerBand height the body reserved at the bottom.
                PortraitFooter(
                    content, pages.size, pageIndex.intValue, colors, lang,
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = pad, end = pad, bottom = pad + bottomInset),
                )
            } else {
                // In landscape the footer is drawn only when the content has one, resolved for
                // lang, and has no page indicator beside it.
                content.footer?.let {
                    MarkedText(
                        it.resolve(lang),
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = pad, bottom = pad + bottomInset)
                            .antiBurnIn()
                            .languageFade(),
                        color = colors.secondary,
                        fontSize = 22.sp,
                    )
                }
            }
            // Header "PAGE x/y" yalnız yatayda; portrait'te alt şeritte.
            // Logo sağ üstteyse gösterge logo kutusunun altına iner.
            if (!portrait && pages.size > 1) {
                // The page number is shown one-based: pageIndex 0 of 3 pages gives the arguments 1
                // and 3. Without a top-right logo its top offset is pad + 54dp, just under the
                // header area.
                MarkedText(
                    t(lang, R.string.showcase_page, pageIndex.intValue + 1, pages.size),
                    Modifier.align(Alignment.TopEnd).padding(
                        end = pad,
                        top = if (logoRight) pad + LOGO_HEIGHT_DP.dp + 8.dp else pad + 40.dp + 14.dp,
                    ).antiBurnIn(),
                    color = colors.secondary,
                    fontSize = 20.sp,
                    style = tabular,
                )
            }
            // Sponsor etiketi üst ortada.
            SponsoredLabel(
                item, lang,
                Modifier.align(Alignment.TopCenter).padding(top = pad),
            )
        }
    }
}
