package com.garderel.shared.profile

import com.garderel.shared.core.UiError

/**
 * Only labels has no default, so every state needs its localized copy; otherwise it starts not
 * submitting, not done, with no error.
 */
data class ChangePasswordUiState(
    val form: ChangePasswordForm = ChangePasswordForm(),
    val isSubmitting: Boolean = false,
    val isDone: Boolean = false,
    val operationError: UiError? = null,
    val labels: ChangePasswordLabels,
) {
    /** Submittable when not submitting, all fields are filled and the new and confirmation fields are valid. */
    val canSubmit: Boolean
        get() = !isSubmitting &&
            form.current.value.isNotBlank() &&
            form.newPassword.value.isNotBlank() && form.newPassword.isValid &&
            form.confirm.value.isNotBlank() && form.confirm.isValid
}
