/*
 * Builds the device's pairing screen and a paired confirmation with Jetpack Compose. PairingCard
 * dims the whole screen and centres a panel holding the pairing code, a QR code derived from the
 * address and code, three numbered steps and a footer. Step draws each step row. The URL and QR
 * bitmap are cached with remember, so they are rebuilt only when their inputs change, not on every
 * recomposition. PairedBanner stands alone and shows the device id in the top-end corner.
 */
package com.galbenex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R

/**
 * Secondary text colour, shared by the QR caption, the footer and the hint.
 */
private val Muted = Color(0xFFB0B8C4)
/**
 * Highlight colour, used for the pairing code and the step number badges.
 */
private val Accent = Color(0xFFFFB74D)

/**
 * Full-screen pairing card: the pairing code, a QR code when a pairing URL could be built,
 * numbered pairing steps, and the device key when one is known.
 */
@Composable
fun PairingCard(code: String, cmsAddress: String, fingerprint: String?) {
    // Fills the screen with black at alpha 0xB3 (about 70% opacity), so whatever is underneath
    // stays faintly visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB3000000)),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The first 20dp padding sits outside the clip and background
        // and acts as a margin. The later 32/22dp padding is the inset inside the rounded panel.
        // The panel width is capped at 720dp.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .padding(20.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF14181F))
                .padding(horizontal = 32.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.pair_title),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )

            // The QR bitmap is null when no pairing URL could be built.
            val url = remember(cmsAddress, code) { pairingUrl(cmsAddress, code) }
            // The URL is the cache key, so the QR is regenerated only when the URL changes. A null
            // URL skips generation entirely.
            val qr = remember(url) { url?.let { qrBitmap(it, 360) } }

            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pairing code in groups of three; screen readers get it character by character.
                val voiceReadable = remember(code) { code.toList().joinToString(" ") }
                // Example: "ABC123" is displayed as "ABC 123" and announced as "A B C 1 2 3". A
                // seven-character code displays as "ABC DEF G".
                Text(
                    text = code.chunked(3).joinToString(" "),
                    modifier = Modifier.semantics { contentDescription = voiceReadable },
                    color = Accent,
                    fontSize = 56.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                // QR code, when one was generated
                qr?.let {
                    // Stacks the QR image above its caption; the whole block is omitted when qr is
                    // null.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Whatever its pixel size, the bitmap is scaled into a 150dp square with a
                        // white 10dp border.
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = stringResource(R.string.pair_qr),
                            modifier = Modifier
                                .size(150.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White)
                                .padding(10.dp),
                        )
                        // The caption reuses the QR content description string and wraps at 170dp.
                        Text(
                            stringResource(R.string.pair_qr),
                            modifier = Modifier.widthIn(max = 170.dp),
                            color = Muted,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // Numbered pairing steps.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank or whitespace-only address shows the not-configured text. pairingUrl
                // above still receives the raw cmsAddress.
                val addrLine = cmsAddress.ifBlank { stringResource(R.string.info_not_configured) }
                // The address or placeholder is inserted into the first step's format string.
                Step(1, stringResource(R.string.pair_step1, addrLine))
                Step(2, stringResource(R.string.pair_step2))
                Step(3, stringResource(R.string.pair_step3))
            }

            // Footer, followed by the device key when one is known.
            Text(
                stringResource(R.string.pair_footer) +
                    fingerprint?.let { "  " + stringResource(R.string.pair_key, it) }.orEmpty(),
                color = Muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )

            // Last line of the panel; it has no width limit of its own beyond the panel's.
            Text(
                stringResource(R.string.pairing_info_hint),
                color = Muted,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Draws one step row: the number in an accent pill, followed by its text.
 */
@Composable
private fun Step(n: Int, text: String) {
    // The 12dp gap separates the badge from the step text, and both are centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge has fixed padding and no fixed size, so a two-digit number would make it
        // wider.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(Accent)
                .padding(horizontal = 9.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The number is black for contrast against the accent background.
            Text(
                n.toString(),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Long step text wraps within the panel width.
        Text(text, color = Color.White, fontSize = 18.sp)
    }
}

/** Banner confirming that the device was paired. */
@Composable
fun PairedBanner(deviceId: String) {
    // The 24dp padding keeps the banner off the screen edges. No backdrop is drawn, so the rest of
    // the screen stays visible.
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        // Green background at alpha 0xE6, about 90% opacity; the device id is inserted into the
        // paired_ok format string.
        Text(
            stringResource(R.string.paired_ok, deviceId),
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xE61B5E20))
                .padding(horizontal = 20.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
