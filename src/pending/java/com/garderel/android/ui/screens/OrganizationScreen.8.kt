package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.shared.profile.OrgCategoryChip
import com.garderel.shared.profile.OrganizationLabels
import com.garderel.shared.profile.OrganizationUiState

// Read/write access to the edit form's local boolean flag.
private fun shouldShowOrgEditForm(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the state triggers recomposition of whatever reads it.
 */
private fun setOrgEditFormActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/** Content of the organization edit card: the name, city, phone, website and description fields. */
@Composable
private fun ColumnScope.orgEditFormContent(
    state: OrganizationUiState,
    labels: OrganizationLabels,
    onNameChange: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onWebsiteChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Every field is disabled while isSaving is true, so input cannot change during a save.
        // Errors are only read from form state, not checked here.
        GarderelTextField(
            value = state.form.name.value,
            onValueChange = onNameChange,
            label = labels.nameHint,
            error = state.form.name.error,
            enabled = !state.isSaving,
        )
        GarderelTextField(
            value = state.form.city.value,
            onValueChange = onCityChange,
            label = labels.cityHint,
            error = state.form.city.error,
            enabled = !state.isSaving,
        )
        // KeyboardType only picks the soft keyboard and checks nothing; any text still reaches
        // onPhoneChange.
        GarderelTextField(
            value = state.form.phone.value,
            onValueChange = onPhoneChange,
            label = labels.phoneHint,
            error = state.form.phone.error,
            enabled = !state.isSaving,
            keyboardType = KeyboardType.Phone,
        )
        GarderelTextField(
            value = state.form.website.value,
            onValueChange = onWebsiteChange,
            label = labels.websiteHint,
            error = state.form.website.error,
            enabled = !state.isSaving,
            keyboardType = KeyboardType.Uri,
        )
        // singleLine = false lets the description wrap over several lines.
        GarderelTextField(
            value = state.form.description.value,
            onValueChange = onDescriptionChange,
            label = labels.descriptionHint,
            error = state.form.description.error,
            enabled = !state.isSaving,
            singleLine = false,
        )
    }
}

/** Flow-row of category chips. */
@Composable
private fun CategoryChips(
    categories: List<OrgCategoryChip>,
    selectedIds: List<String>,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    GarderelFlowRow(
        horizontalSpacing = 8.dp,
        verticalSpacing = 8.dp,
    ) {
        // Chips match selection by code, not display name, so duplicate codes in selectedIds
        // change nothing. An empty category list renders an empty row.
        categories.forEach { category ->
            FilterChip(
                selected = category.code in selectedIds,
                onClick = { onToggle(category.code) },
                label = { Text(category.displayName) },
                enabled = enabled,
                leadingIcon = if (category.code in selectedIds) {
                    {
                        // No content description, because FilterChip already exposes its selected
                        // state to accessibility services, and the check only repeats it.
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                } else {
                    // With no leading icon an unselected chip shows no icon at all, so chips get
                    // wider when selected.
                    null
                },
            )
        }
    }
}
