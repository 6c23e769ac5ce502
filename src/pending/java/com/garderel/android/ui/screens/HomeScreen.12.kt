package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.SpacingS
import com.garderel.android.ui.theme.SpacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/**
 * Shows a title and body beside a QR code icon; it has no click handling of its own.
 */
@Composable
private fun OfflineModeCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    GarderelCard(modifier = modifier, isBlurred = true) {
        // Top alignment keeps the 22 dp icon level with the title's first line when the body wraps
        // onto several lines.
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingS),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is decorative, so its content description is null and screen readers
            // announce only the title and body text.
            Icon(
                painter = painterResource(GarderelIcon.QrCode.resId()),
                contentDescription = null,
                tint = colors.primary,
                modifier = Modifier.size(22.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(SpacingXxs), horizontalAlignment = Alignment.Start) {
                Text(
                    text = title,
                    color = colors.text_primary,
                    style = GarderelType.bodyStrong,
                )
                Text(
                    text = body,
                    color = colors.text_secondary,
                    style = GarderelType.caption,
                )
            }
        }
    }
}
