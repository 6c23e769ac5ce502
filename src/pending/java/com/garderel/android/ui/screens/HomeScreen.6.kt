package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.controlButtonHeightSmall
import com.garderel.android.ui.theme.controlButtonIconMedium
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.CompanyVisitka
import com.garderel.shared.home.HomeLabels

// A tappable company card with a logo, title and city, plus a materials
// button that shows a count badge when materials exist.
@Composable
private fun VisitkaCard(
    visitka: CompanyVisitka,
    labels: HomeLabels,
    onOpenCard: () -> Unit,
    onOpenMaterials: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    // Clipping before clickable keeps the press ripple inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radiusL))
            .clickable(onClick = onOpenCard),
    ) {
        // matchParentSize follows the size the Row sets, so the gradient never changes the card's
        // height.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(colors.hero_gradient_start, colors.hero_gradient_end),
                    ),
                ),
        )

        Row(
            modifier = Modifier.padding(spacingM),
            horizontalArrangement = Arrangement.spacedBy(spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GarderelRemoteImage(
                url = visitka.logoUrl,
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(radiusM)),
            )

            // Weight gives the text all leftover width, so the logo and button keep their size and
            // long names ellipsize.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = visitka.name,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = GarderelType.titleSmall,
                )
                // listOfNotNull drops a null part, so no stray separator shows: a title with a
                // null city renders as the title alone.
                Text(
                    text = listOfNotNull(labels.visitkaTitle, visitka.city)
                        .joinToString(separator = " · "),
                    color = Color.White.copy(alpha = 0.85f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = GarderelType.caption,
                )
            }

            // This Box stacks the badge over the button. The button's own clickable takes its
            // taps, so they open materials rather than the card.
            Box {
                Box(
                    modifier = Modifier
                        .size(controlButtonHeightSmall)
                        .clip(RoundedCornerShape(radiusFull))
                        .background(Color.White)
                        .clickable(onClick = onOpenMaterials),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(GarderelIcon.Files.resId()),
                        contentDescription = labels.materialsLabel,
                        modifier = Modifier.size(controlButtonIconMedium),
                        tint = colors.primary,
                    )
                }
                // The badge is drawn only for a positive count, so zero (or any lower value)
                // leaves the materials button bare.
                if (visitka.materialsCount > 0) {
                    // Offsetting 5dp right and 5dp up pushes the badge past the button's top-right
                    // corner. The 1.5dp white padding draws a ring that separates it from the
                    // white button edge.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(
                                x = 5.dp,
                                y = (-5).dp,
                            )
                            .clip(RoundedCornerShape(radiusFull))
                            .background(Color.White)
                            .padding(1.5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 16dp minimum keeps a single digit a circle. Longer counts widen it
                        // into a pill by the 4dp side padding.
                        Box(
                            modifier = Modifier
                                .defaultMinSize(
                                    minWidth = 16.dp,
                                    minHeight = 16.dp,
                                )
                                .clip(RoundedCornerShape(radiusFull))
                                .background(colors.primary)
                                .padding(horizontal = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = visitka.materialsCount.toString(),
                                color = Color.White,
                                style = GarderelType.captionStrong,
                            )
                        }
                    }
                }
            }
        }
    }
}
