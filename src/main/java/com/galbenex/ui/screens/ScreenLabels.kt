package com.galbenex.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbenex.R
import com.galbenex.model.PlaylistItem
import com.galbenex.model.SeaFlag
import com.galbenex.ui.antiBurnIn
import com.galbenex.ui.languageFade
import com.galbenex.ui.t
import com.galbenex.ui.theme.accentGreen

/**
 * Small "sponsored" pill for a sponsored item; draws nothing for any other item.
 */
@Composable
fun SponsoredLabel(item: PlaylistItem, lang: String, modifier: Modifier = Modifier) {
    if (!item.sponsored) return
    Text(
        t(lang, R.string.ad_sponsored),
        modifier.antiBurnIn().languageFade()
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, letterSpacing = 1.sp,
    )
}

/** Colour of a beach flag. */
fun seaFlagColor(flag: SeaFlag): Color = when (flag) {
    SeaFlag.GREEN -> accentGreen
    SeaFlag.YELLOW -> Color(0xFFF5C542)
    SeaFlag.RED -> Color(0xFFE5484D)
}

/** Name of a beach flag. */
@StringRes
fun seaFlagText(flag: SeaFlag): Int = when (flag) {
    SeaFlag.GREEN -> R.string.sea_flag_green
    SeaFlag.YELLOW -> R.string.sea_flag_yellow
    SeaFlag.RED -> R.string.sea_flag_red
}
