package com.garderel.android.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelLoaderCentered
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.profile.OrganizationUiState

@Composable
private fun OrgEditForm(
    state: OrganizationUiState,
    onNameChange: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onWebsiteChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onToggleCategory: (String) -> Unit,
    onCategoryQueryChange: (String) -> Unit,
    onRetryCategories: () -> Unit,
    onSave: () -> Unit,
) {
    // Sheet visibility lives only in this composition, not in OrganizationUiState; `remember`
    // drops it on configuration change, so the sheet closes then.
    var sheetVisible by remember { mutableStateOf(false) }
    val labels = state.labels

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        GarderelCard(Modifier, true) {
            GarderelTextField(
                value = state.form.name.value,
                onValueChange = onNameChange,
                label = labels.fieldName,
            )
            GarderelTextField(
                value = state.form.city.value,
                onValueChange = onCityChange,
                label = labels.fieldCity,
            )
            GarderelTextField(
                value = state.form.phone.value,
                onValueChange = onPhoneChange,
                label = labels.fieldPhone,
            )
            GarderelTextField(
                value = state.form.website.value,
                onValueChange = onWebsiteChange,
                label = labels.fieldWebsite,
            )
            GarderelTextField(
                value = state.form.description.value,
                onValueChange = onDescriptionChange,
                label = labels.fieldDescription,
            )
        }

        // Renders as "<title> · <counter>", with the counter text taken as given from the state.
        Text(
            "${labels.categoriesTitle} · ${state.categoriesCounter}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            labels.categoriesMaxHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        CategoryChips(
            selectedCategories = state.selectedCategories,
            selectedCategoryIds = state.selectedCategoryIds,
            enabled = !state.isSaving,
            onToggleCategory = onToggleCategory,
        )

        // This button is the only way to open the sheet; an already open sheet stays open even if
        // this turns false.
        if (state.canAddCategory) {
            Row(
                modifier = Modifier
                    .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), RoundedCornerShape(50))
                    .clickable {
                        // The query is cleared before the sheet opens, so every opening starts
                        // from an unfiltered list rather than the last search.
                        onCategoryQueryChange("")
                        sheetVisible = true
                    }
                    .padding(horizontal = spacingS, vertical = spacingXs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
            ) {
                Icon(
                    painterResource(GarderelIcon.Add.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    labels.categoryAdd,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        if (sheetVisible) {
            ModalBottomSheet(
                onDismissRequest = { sheetVisible = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.7f)
                        .imePadding()
                        .padding(spacingM),
                    verticalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    Text(labels.categoryAdd, style = MaterialTheme.typography.titleMedium)
                    GarderelTextField(
                        value = state.categoryQuery,
                        onValueChange = onCategoryQueryChange,
                        label = labels.categorySearch,
                    )
                    // Branch order matters: loading hides any stale error, and the empty message
                    // shows only when not loading and there is no error.
                    when {
                        state.categoriesLoading -> GarderelLoaderCentered()
                        state.categoryError != null -> ErrorState(
                            message = state.categoryError!!,
                            retryLabel = labels.retry,
                            onRetry = onRetryCategories,
                        )
                        state.availableCategories.isEmpty() -> Text(
                            labels.categoryEmpty,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        else -> LazyColumn {
                            // Rows are keyed by id so they keep their identity as the query
                            // filters the list; duplicate ids would make LazyColumn throw.
                            items(state.availableCategories, key = { it.id }) { chip ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Picking a row goes through the same toggle callback
                                            // as the chips, then closes the sheet, so each opening
                                            // adds at most one pick.
                                            onToggleCategory(chip.id)
                                            sheetVisible = false
                                        }
                                        .padding(spacingS),
                                ) {
                                    Text(chip.name, color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                        }
                    }
                }
            }
        }

        GarderelPrimaryButton(
            text = labels.save,
            onClick = onSave,
            enabled = state.canSubmit,
            loading = state.isSaving,
            size = GarderelButtonSize.Large,
            fullWidth = true,
        )
    }
}
