/*
 * Immutable login form state that carries pre-resolved labels and works out whether the form may
 * be submitted.
 */
package com.garderel.shared.auth

import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError

data class LoginUiState(
    val email: Field = Field(),
    val password: Field = Field(),
    val isSubmitting: Boolean = false,
    val error: UiError? = null,
    /** Pre-resolved localized strings for the current language. */
    val labels: LoginLabels,
) {
    /**
     * Whitespace-only input fails even when isValid is true, and an ongoing submit always disables
     * it.
     */
    val canSubmit: Boolean
        get() = !isSubmitting &&
            email.value.isNotBlank() && email.isValid &&
            password.value.isNotBlank() && password.isValid
}
