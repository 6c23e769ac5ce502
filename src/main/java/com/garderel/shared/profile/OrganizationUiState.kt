/*
 * Holds immutable state for viewing and editing an organization profile, combining loaded content,
 * the edit form, category selection and busy or error flags; derived properties compute category
 * lists and button availability from it.
 */
package com.garderel.shared.profile

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading

data class OrganizationUiState(
    val content: Content<OrganizationInfo> = Content.Loading,
    val isEditing: Boolean = false,
    val form: OrganizationFormState = OrganizationFormState(),
    val allCategories: List<OrgCategoryChip> = emptyList(),
    val selectedCategoryIds: List<String> = emptyList(),
    val categoriesCounter: String = "",
    val categoryQuery: String = "",
    val categoriesLoading: Boolean = false,
    val categoryError: UiError? = null,
    val isSaving: Boolean = false,
    val isUploadingLogo: Boolean = false,
    val isBannerBusy: Boolean = false,
    val justSaved: Boolean = false,
    val operationError: UiError? = null,
    val labels: OrganizationLabels,
) {
    val info: OrganizationInfo? get() = content.dataOrNull

    val isContentLoading: Boolean get() = content.isLoading

    val contentError: UiError? get() = content.errorOrNull

    // At most 5 categories may be selected.
    val canSubmit: Boolean
        get() = !isSaving &&
            form.name.value.isNotBlank() &&
            selectedCategoryIds.size <= OrganizationViewModel.MAX_CATEGORIES

    /**
     * Looks each id up in allCategories, then in the saved info's categories, so saved chips
     * absent from the fetched list still appear; unknown ids are dropped and selection order is
     * kept.
     */
    val selectedCategories: List<OrgCategoryChip>
        get() = selectedCategoryIds.mapNotNull { id ->
            (allCategories + (info?.categories ?: emptyList())).firstOrNull { it.id == id }
        }

    /**
     * Hides selected chips and matches the trimmed query case-insensitively; a blank query matches
     * every unselected chip.
     */
    val availableCategories: List<OrgCategoryChip>
        get() = allCategories.filter { chip ->
            chip.id !in selectedCategoryIds &&
                chip.name.contains(categoryQuery.trim(), ignoreCase = true)
        }

    /**
     * Strict less-than stops adding at the limit, while canSubmit still accepts exactly the limit.
     */
    val canAddCategory: Boolean get() = !isSaving && selectedCategoryIds.size < OrganizationViewModel.MAX_CATEGORIES
}
