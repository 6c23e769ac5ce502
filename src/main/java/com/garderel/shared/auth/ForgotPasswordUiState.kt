/*
 * Immutable snapshot of the forgot-password form: email, submission progress, outcome, error and
 * labels.
 */
package com.garderel.shared.auth

import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError

public data class ForgotPasswordUiState(
    val email: Field = Field(),
    val isSubmitting: Boolean = false,
    val isSent: Boolean = false,
    val error: UiError? = null,
    val labels: ForgotPasswordLabels,
) {
    /**
     * Only an '@' is checked, so 'a@' passes while 'ab', a field error or an in-flight submit
     * blocks submission.
     */
    val canSubmit: Boolean get() = !isSubmitting && email.value.contains("@") && email.error == null
}
