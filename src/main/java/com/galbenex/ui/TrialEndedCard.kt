/*
 * Renders a full-screen dark backdrop with one rounded card centred on it. The card shows a title,
 * two lines of body text and, only when officialApp is not blank, a QR image from qrBitmap with a
 * caption. All text comes from string resources. The bitmap is held with remember, so
 * recompositions reuse it.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import kotlin.text.isBlank

/** Card shown when the trial has ended, with a QR code to the official app when one is given. */
@Composable
fun TrialEndedCard(officialApp: String) {
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0E13)), contentAlignment = Alignment.Center) {
        // Modifier order matters here. The first 20dp padding comes before clip and background, so
        // it is a margin outside the card. The later padding insets content inside the coloured
        // area. widthIn only caps the width, so narrow screens still shrink the card.
        Column(
            Modifier.widthIn(max = 760.dp).padding(20.dp)
                .clip(RoundedCornerShape(16.dp)).background(Color(0xFF14181F))
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.trial_ended_title),
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Keyed on officialApp, so the QR is rebuilt only when that string changes. A blank or
            // whitespace-only value gives null.
            val qr = remember(officialApp) { if (officialApp.isBlank()) null else qrBitmap(officialApp, 360) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 460dp cap keeps the row inside the card. 760dp minus 64dp of horizontal
                // padding leaves 696dp, and 460 + 28 gap + 170 QR column is 658dp.
                Column(Modifier.widthIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(R.string.trial_ended_body),
                        color = Color(0xFFDDE2EA), fontSize = 18.sp,
                    )
                    Text(
                        stringResource(R.string.trial_ended_next),
                        color = Color(0xFFB0B8C4), fontSize = 16.sp,
                    )
                }
                // With a null qr the whole image and caption column is skipped, and the row holds
                // only the text.
                if (qr != null) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Size fixes a 150dp box, then clip rounds it and the white background
                        // fills it. The 10dp padding after them insets the bitmap to 130dp,
                        // leaving a white border.
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = stringResource(R.string.trial_ended_qr),
                            modifier = Modifier.size(150.dp)
                                .clip(RoundedCornerShape(8.dp)).background(Color.White).padding(10.dp),
                        )
                        // The caption reuses the image's content description string. Its 170dp cap
                        // lets it wrap slightly wider than the 150dp image.
                        Text(
                            stringResource(R.string.trial_ended_qr),
                            color = Color(0xFFB0B8C4), fontSize = 13.sp,
                            modifier = Modifier.widthIn(max = 170.dp), textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
