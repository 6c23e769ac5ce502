package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.profile.OrgCategoryChip

// Content of the category chip layout: one pill per chip, highlighted when its id is selected,
// clickable and showing a close icon only when the chips can be edited.
@Composable
private fun CategoryChipItems(
    chips: List<OrgCategoryChip>,
    selectedIds: List<String>,
    removable: Boolean,
    onSelect: (String) -> Unit,
) {
    // A chip is highlighted only if its id appears in selectedIds; an empty selection highlights
    // nothing, and ids matching no chip are ignored.
    chips.forEach { chip ->
        val selected = selectedIds.contains(chip.id)
        // Border and background share the 999.dp corner radius, which clamps to half the height
        // and so draws a full pill at any text size. Clickable is applied before padding so the
        // ripple and touch area cover the padded pill.
        Row(
            modifier = Modifier
                .border(
                    1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    RoundedCornerShape(999.dp),
                )
                .background(
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(999.dp),
                )
                .clickable(enabled = removable) { onSelect(chip.id) }
                .padding(horizontal = spacingS, vertical = spacingXs),
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = chip.name,
                style = MaterialTheme.typography.bodyMedium,
                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            )
            // The close icon appears only when clickable is enabled, so onSelect can fire only in
            // editable mode.
            if (removable) {
                Icon(
                    painter = painterResource(GarderelIcon.Close.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
