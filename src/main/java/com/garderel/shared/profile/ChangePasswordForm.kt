/*
 * Holds the three password-change inputs, each starting as a default Field.
 */
package com.garderel.shared.profile

import com.garderel.shared.core.Field

/**
 * canSubmit requires all values non-blank, but checks isValid only on newPassword and confirm.
 */
data class ChangePasswordForm(
    val current: Field = Field(),
    val newPassword: Field = Field(),
    val confirm: Field = Field(),
)
