package com.garderel.shared.profile

/**
 * Localized copy for the password-change flow.
 */
data class ChangePasswordLabels(
    val title: String,
    val currentPasswordHint: String,
    val newPasswordHint: String,
    val confirmPasswordHint: String,
    val submit: String,
    val success: String,
    val dismiss: String,
)
