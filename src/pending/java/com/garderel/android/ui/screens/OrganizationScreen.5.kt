package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.shared.profile.OrganizationInfo
import com.garderel.shared.profile.OrganizationLabels

// Header block: the company logo with its loader, the
// organization name and INN, and the logo change and delete actions.
@Composable
private fun OrgHeader(
    info: OrganizationInfo,
    labels: OrganizationLabels,
    isEditing: Boolean,
    isUploadingLogo: Boolean,
    onPickLogo: () -> Unit,
    onDeleteLogo: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            CompanyLogo(info.logoUrl, 64)
            // The Box stacks its children, so the 22 dp loader is drawn centred on top of the 64
            // dp logo instead of replacing it.
            if (isUploadingLogo) {
                GarderelLoader(size = 22)
            }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(info.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // With no INN the line is left out entirely rather than shown with an empty value.
            info.inn?.let {
                Text(
                    "${labels.innLabel}: $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The logo actions appear only in edit mode.
            if (isEditing) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Both actions are disabled while a logo upload runs, so a second pick or a
                    // delete cannot start before the first upload finishes.
                    TextButton(onClick = onPickLogo, enabled = !isUploadingLogo) {
                        Text(labels.changeLogo, color = MaterialTheme.colorScheme.primary)
                    }
                    // Delete is offered only when the logo is custom; otherwise only the change
                    // action shows.
                    if (info.logoIsCustom) {
                        TextButton(onClick = onDeleteLogo, enabled = !isUploadingLogo) {
                            Text(labels.logoDelete, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
