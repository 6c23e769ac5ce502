package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.exhibitions.ExhibitionDetail
import com.garderel.shared.exhibitions.ExhibitionDetailLabels
import com.garderel.shared.exhibitions.ExhibitionDetailUiState

// Header block: the exhibition name, its city and date lines, its rubric chips and the access block.
@Composable
private fun ColumnScope.HeaderBlock(
    state: ExhibitionDetailUiState,
    detail: ExhibitionDetail,
    labels: ExhibitionDetailLabels,
    onRequestAccess: () -> Unit,
    onOpenStand: (String) -> Unit,
) {
    val colors = LocalGarderelColors.current
    Column {
        Text(
            text = detail.name,
            color = colors.text_primary,
            style = GarderelType.h3,
        )
        // spacedBy puts a spacingM gap between the location and date lines, and none when only the
        // date is present.
        Row(
            modifier = Modifier.padding(top = spacingXs),
            horizontalArrangement = Arrangement.spacedBy(spacingM),
        ) {
            // A null city drops the location line; the date line is always shown.
            if (detail.city != null) {
                IconLine(GarderelIcon.Location, detail.city!!)
            }
            IconLine(GarderelIcon.Calendar, detail.dateRange)
        }
        // With no rubrics the flow row is skipped entirely, so its top spacing is not added
        // either.
        if (detail.rubrics.isNotEmpty()) {
            GarderelFlowRow(
                Modifier.padding(top = spacingS),
                spacingXs,
                spacingXs,
            ) {
                for (rubric in detail.rubrics) {
                    // Modifier order matters: clip comes before background so the fill is rounded
                    // into a pill, and padding comes after background so the padding sits inside
                    // the coloured area.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(radiusFull))
                            .background(colors.blue_light)
                            .padding(horizontal = spacingS, vertical = spacingXxs),
                    ) {
                        Text(
                            text = rubric,
                            color = colors.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        // The wrapper supplies the spacing around the access block: spacingM above it and
        // spacingXs below.
        Box(modifier = Modifier.padding(top = spacingM, bottom = spacingXs)) {
            AccessBlock(state, detail, labels, onRequestAccess, onOpenStand)
        }
    }
}
