/*
 * Draws one metric tile inside a Row: an icon, a value and a label, stacked and centred on a
 * rounded 10 dp background. Its `weight(1f)` means every such tile in the same row gets an equal
 * share of the width. It also fills the row's height, and all three elements share the one `tint`
 * colour.
 */
package com.galbenex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.weatherDetailsTile(
    icon: ImageVector,
    value: String,
    label: String,
    background: Color,
    tint: Color,
    highlight: Boolean = false,
) {
    Column(
        modifier = Modifier.weight(1f).fillMaxHeight().background(background, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description is given, so the value and label texts carry the meaning.
        Icon(icon, null, Modifier.size(22.dp), tint)
        Text(
            value,
            fontSize = 17.sp,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.SemiBold,
            color = tint,
        )
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = tint)
    }
}
