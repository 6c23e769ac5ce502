package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.localGarderelColors
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeStand

// Stand rail card: draws a stand's cover image with a dark gradient, its exhibition name,
// city and date range, and a clickable pill that shows the materials count.
@Composable
private fun StandRailCard(stand: HomeStand, labels: HomeLabels, onOpenStand: () -> Unit, onOpenMaterials: () -> Unit) {
    val colors = localGarderelColors.current
    // Width is the screen width minus 72dp, so a 360dp-wide screen gives a 288dp card. The clip
    // comes before clickable so the press ripple stays inside the rounded corners.
    Box(
        modifier = Modifier
            .width(LocalConfiguration.current.screenWidthDp.dp - 72.dp)
            .height(200.dp)
            .clip(RoundedCornerShape(radiusL))
            .clickable(onClick = onOpenStand),
        contentAlignment = Alignment.TopStart,
    ) {
        GarderelRemoteImage(stand.coverUrl, Modifier.fillMaxSize())
        // Drawn after the image so it sits on top. Darkness rises from 15% to 85% toward the
        // bottom, where the text column is anchored.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.00f to Color.Black.copy(alpha = 0.15f),
                    0.45f to Color.Black.copy(alpha = 0.55f),
                    1.00f to Color.Black.copy(alpha = 0.85f),
                )
            )
        )
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(spacingM),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stand.exhibitionName, style = GarderelType.titleSmall, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a missing city or date, so the separator only appears between
            // two present values. If both are null the caption is empty.
            val info = listOfNotNull(stand.city, stand.dateRange).joinToString(" · ")
            Text(info, style = GarderelType.caption, color = Color.White.copy(alpha = 0.85f), maxLines = 1)
            // This pill has its own clickable, which takes the tap, so pressing it opens materials
            // rather than the stand. Padding follows clickable so the whole padded pill is
            // tappable.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable(onClick = onOpenMaterials)
                    .padding(horizontal = spacingM, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXxs),
            ) {
                // The label text beside the icon carries the meaning, so the icon has no content
                // description.
                Icon(
                    painter = painterResource(GarderelIcon.Catalog.resId()),
                    contentDescription = null,
                    tint = colors.primary,
                    modifier = Modifier.size(15.dp),
                )
                Text(
                    "${labels.standMaterials} · ${stand.materialsCount}",
                    style = GarderelType.calloutStrong,
                    color = colors.primary,
                )
            }
        }
    }
}
