/*
 * Immutable state for the personal-info screen, combining the form, avatar, progress flags, error
 * and labels.
 */
package com.garderel.shared.profile

import com.garderel.shared.core.UiError

public data class PersonalInfoUiState(
    val form: PersonalInfoForm = PersonalInfoForm(),
    val avatarUrl: String? = null,
    val isSaving: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val justSaved: Boolean = false,
    val operationError: UiError? = null,
    val labels: PersonalInfoLabels,
) {
    /**
     * False while saving or when the first name is blank; an avatar upload does not block it.
     */
    val canSubmit: Boolean
        get() = !isSaving && form.firstName.value.isNotBlank()
}
