package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.profile.OrganizationInfo
import com.garderel.shared.profile.OrganizationLabels

/**
 * Banner card with a title, a busy spinner, the current banner and upload/delete actions passed
 * back to the caller.
 */
@Composable
private fun OrgBannerBlock(
    info: OrganizationInfo,
    labels: OrganizationLabels,
    busy: Boolean,
    onDelete: () -> Unit,
    onPick: () -> Unit,
) {
    val colors = LocalGarderelColors.current
    GarderelCard(Modifier, true) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all the width left over, which keeps the loader at the end
            // of the row.
            Text(
                labels.bannerTitle,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (busy) GarderelLoader(Modifier, 18)
        }
        Spacer(Modifier.height(spacingS))
        // The fixed 72dp height keeps the card the same size whatever image loads, and the clip
        // rounds its corners to radiusM.
        GarderelRemoteImage(
            url = info.bannerUrl,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .clip(RoundedCornerShape(radiusM)),
        )
        Spacer(Modifier.height(spacingXs))
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons are disabled while busy, so no upload or delete can be started while
            // one is already running.
            TextButton(onClick = onPick, enabled = !busy) {
                Text(labels.bannerUpload, color = colors.primary)
            }
            // Deleting is offered only for a custom banner
            if (info.bannerIsCustom) {
                TextButton(onClick = onDelete, enabled = !busy) {
                    Text(labels.bannerDelete, color = colors.text_secondary)
                }
            }
        }
    }
}
