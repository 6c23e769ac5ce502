/*
 * Holds the three inputs of the manual member-creation form and decides from them whether the form
 * may be submitted.
 */
package com.garderel.shared.team

import com.garderel.shared.core.Field

data class AddMemberForm(
    val email: Field = Field(),
    val password: Field = Field(),
    val confirm: Field = Field(),
) {
    /**
     * Every field must be both non-blank and valid, so a field that passes validation while blank
     * still blocks submission.
     */
    val canSubmit: Boolean
        get() = email.value.isNotBlank() && email.isValid &&
            password.value.isNotBlank() && password.isValid &&
            confirm.value.isNotBlank() && confirm.isValid
}
