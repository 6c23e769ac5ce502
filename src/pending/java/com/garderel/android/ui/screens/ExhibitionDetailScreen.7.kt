package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

@Composable
private fun InfoCard(title: String?, content: @Composable () -> Unit) {
    val colors = LocalGarderelColors.current
    GarderelCard {
        Column(modifier = Modifier.padding(spacingM), verticalArrangement = Arrangement.spacedBy(spacingS)) {
            // A null title drops the header, so content starts at the top padding.
            if (title != null) {
                Text(title, style = GarderelType.titleSmall, color = colors.text_primary)
            }
            content()
        }
    }
}

@Composable
private fun InfoRow(icon: GarderelIcon, text: String, onClick: (() -> Unit)? = null) {
    val colors = LocalGarderelColors.current
    // Clip comes before clickable so the press ripple stays inside the rounded corners. Rows
    // without onClick get neither, so they show no ripple and are not clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clip(RoundedCornerShape(spacingXs)).clickable(onClick = onClick) else it },
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the text beside it carries the meaning.
        Icon(painterResource(icon.resId()), contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.text_secondary)
        // The primary colour marks only tappable rows.
        Text(text, style = GarderelType.body, color = if (onClick != null) colors.primary else colors.text_primary)
    }
}
