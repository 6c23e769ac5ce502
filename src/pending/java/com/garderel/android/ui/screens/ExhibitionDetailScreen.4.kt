package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.theme.localGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.exhibitions.ExhibitionDetail
import com.garderel.shared.exhibitions.ExhibitionDetailLabels
import com.garderel.shared.exhibitions.ExhibitionDetailUiState
import com.garderel.shared.org.AccessStatus
import com.garderel.shared.org.ParticipationRole

// Access block of the exhibition detail screen: the role and access status pills,
// the stand-staff shortcut, and the request-access button.
@Composable
private fun AccessBlock(
    state: ExhibitionDetailUiState,
    detail: ExhibitionDetail,
    labels: ExhibitionDetailLabels,
    onRequestAccess: () -> Unit,
    onOpenStand: (String) -> Unit,
) {
    val colors = localGarderelColors.current
    Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
        // Role pill: shown only while access is requested, next to the status pill.
        if (detail.role != null && detail.accessStatus != AccessStatus.NONE) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.Top,
            ) {
                // The outer check already excludes NONE, so the role pill appears only for
                // REQUESTED. Once access is granted, only the status pill remains.
                if (detail.accessStatus != AccessStatus.GRANTED) {
                    StatusPill(
                        if (detail.role == ParticipationRole.EXHIBITOR) labels.roleExhibitor else labels.roleVisitor,
                        colors.surface,
                        colors.textSecondary,
                        strong = true,
                    )
                }
                // A missing role hides this whole row, so a granted or requested status without a
                // role shows no pill at all. NONE cannot reach this point; its branch only keeps
                // the when exhaustive.
                when (detail.accessStatus) {
                    AccessStatus.GRANTED -> {
                        StatusPill(labels.accessGranted, colors.greenLight, colors.secondaryDark, GarderelIcon.CheckCircle)
                    }
                    AccessStatus.REQUESTED -> {
                        StatusPill(labels.accessRequested, colors.yellowLight, colors.warning, GarderelIcon.Clock)
                    }
                    AccessStatus.NONE -> {}
                }
            }
        }

        // Pill-button that opens the stand; only for approved stand staff.
        // Disabled without participationId.
        if (detail.accessStatus == AccessStatus.GRANTED && detail.isStandStaff) {
            // While participationId is null the pill is still drawn, but taps are ignored.
            val enabled = detail.participationId != null
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(radiusFull))
                    .clickable(enabled = enabled) { detail.participationId?.let(onOpenStand) }
                    .background(colors.blueLight, RoundedCornerShape(radiusFull))
                    .padding(horizontal = spacingM, vertical = spacingXs),
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(GarderelIcon.Stand.resId()), null, Modifier.size(16.dp), tint = colors.primary)
                Text(labels.myStand, color = colors.primary, style = MaterialTheme.typography.labelLarge)
            }
        }

        // The button is only for first contact (the canRequestAccess flag + no status);
        // a pending request is shown by the status pill.
        if (state.canRequestAccess && detail.accessStatus == AccessStatus.NONE) {
            // Only the NONE branch can run here; the other branches keep the when exhaustive.
            when (detail.accessStatus) {
                AccessStatus.GRANTED -> {}
                AccessStatus.REQUESTED -> {}
                AccessStatus.NONE -> {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(radiusFull))
                            .background(colors.primary)
                            .clickable(enabled = !state.requestingAccess, onClick = onRequestAccess)
                            .padding(horizontal = spacingM, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(spacingXs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The loader takes the icon's 16 dp slot, so the button keeps its size
                        // while it switches between the two.
                        if (state.requestingAccess) {
                            GarderelLoader(size = 16, color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            // Both icons pass a null content description because the text next to
                            // them already names the action.
                            Icon(painterResource(GarderelIcon.Stand.resId()), null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimary)
                        }
                        Text(labels.accessRequest, color = MaterialTheme.colorScheme.onPrimary, style = GarderelType.calloutStrong)
                    }
                }
            }
        }
    }
}
