/*
 * Draws one selectable manager-candidate row in a lazy list. Its selected and enabled flags are
 * read from the picker state, and a tap passes the candidate's user id to onToggleManager. The row
 * shows an avatar, a name, an optional position and a checkbox icon styled by those flags.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.garderel.android.ui.theme.GarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.access.ManagerCandidate
import com.garderel.shared.access.ManagersPickerState
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/** `items` 콘텐츠 람다 — 인덱스의 후보를 선택 가능한 행으로 그림. */
class ManagersPickerItem(
    private val items: List<*>,
    private val picker: ManagersPickerState,
    private val onToggleManager: (String) -> Unit,
    private val colors: GarderelColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the list element is not a ManagerCandidate.
        val candidate = items[index] as ManagerCandidate
        val selected = picker.isSelected(candidate.userId)
        // The row is disabled while the picker is saving, even if canToggle allows it, so no
        // toggle is sent during a save.
        val enabled = picker.canToggle(candidate.userId) && !picker.isSaving
        // The clip comes before clickable so the press highlight stays inside the rounded corners.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(spacingS))
                    .clickable(enabled = enabled) { onToggleManager(candidate.userId) }
                    .padding(vertical = spacingXs, horizontal = spacingXs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacingS),
        ) {
            ManagerAvatar(candidate.avatarUrl, sizeDp = 36)
            // Weight 1f gives the text column the width left after the avatar and icon, which
            // pushes the checkbox to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = candidate.displayName, style = GarderelType.body, color = colors.text_primary)
                // A null position draws no second line.
                candidate.position?.let {
                    Text(text = it, style = GarderelType.bodySmall, color = colors.text_secondary)
                }
            }
            Icon(
                painter =
                    painterResource(
                        (if (selected) GarderelIcon.CheckboxOn else GarderelIcon.Checkbox).resId(),
                    ),
                contentDescription = null,
                tint =
                    when {
                        // Selected is checked first, so a selected but disabled candidate still
                        // gets the primary tint. Only an unselected, disabled candidate gets the
                        // border colour.
                        selected -> colors.primary
                        enabled -> colors.text_secondary
                        else -> colors.border
                    },
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
