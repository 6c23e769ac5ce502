package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderel.android.ui.components.FileCircle
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelProgressBar
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.home.MeetingProgressBanner

// Meeting progress card with its icon, texts, optional progress bar and optional action button.
@Composable
private fun MeetingBanner(
    banner: MeetingProgressBanner,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalGarderelColors.current
    GarderelCard(modifier, true) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacingS)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
                FileCircle(GarderelIcon.Mic, c.primary.copy(alpha = 0.14f), c.primary, null)
                // Weight 1f gives the text column all width left after the icon, so long titles
                // wrap instead of pushing the icon out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacingXxs)) {
                    Text(banner.title, style = GarderelType.bodyStrong, color = c.text_primary)
                    // A null subtitle or progress adds no child, and spacedBy puts gaps only
                    // between children that exist, so no empty space is left.
                    banner.subtitle?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
                    banner.progress?.let { GarderelProgressBar(it) }
                }
            }
            // With no actionTitle the button is not shown, so onAction can never be called.
            banner.actionTitle?.let { action ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The button is not full width, so the enclosing Box aligns it to the end
                    // edge.
                    GarderelPrimaryButton(action, onAction, size = GarderelButtonSize.Small, fullWidth = false)
                }
            }
        }
    }
}
