/*
 * Holds the registration form state (five input fields, a submitting flag, an optional error and
 * labels), and canSubmit decides whether the form may be sent.
 */
package com.garderel.shared.auth

import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError

data class RegisterUiState(
    val email: Field = Field(),
    val password: Field = Field(),
    val confirmPassword: Field = Field(),
    val organizationName: Field = Field(),
    val inn: Field = Field(),
    val isSubmitting: Boolean = false,
    val error: UiError? = null,
    val labels: RegisterLabels,
) {
    /**
     * This is false while a submit is in progress, or if any of the five fields is blank or not
     * valid.
     */
    val canSubmit: Boolean
        get() = !isSubmitting &&
            listOf(email, password, confirmPassword, organizationName, inn)
                .all { !it.value.isBlank() && it.isValid }
}
