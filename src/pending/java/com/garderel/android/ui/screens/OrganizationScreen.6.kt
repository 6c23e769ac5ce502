package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelCard
import com.garderel.shared.profile.OrganizationInfo
import com.garderel.shared.profile.OrganizationLabels

@Composable
private fun OrgReadOnly(info: OrganizationInfo, labels: OrganizationLabels) {
    GarderelCard(padding = true) {
        // Skipped fields emit nothing, so spacing leaves no gaps for them.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OrgField(labels.cityHint, info.city)
            OrgField(labels.phoneHint, info.phone)
            OrgField(labels.websiteHint, info.website)
            OrgField(labels.descriptionHint, info.description)
            // With no categories the title is dropped as well, so no bare heading appears.
            if (info.categories.isNotEmpty()) {
                Text(
                    labels.categoriesTitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Every category is shown as selected; taps are ignored.
                CategoryChips(
                    info.categories,
                    info.categories.map { it.id },
                    false,
                    {},
                )
            }
        }
    }
}

@Composable
private fun OrgField(label: String, value: String?) {
    // A null value hides the label too; an empty string still shows the label over a blank value.
    if (value == null) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
