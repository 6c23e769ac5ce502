/*
 * Holds the localized strings the registration screen shows, one per title, hint or action label.
 */
package com.garderel.shared.auth

data class RegisterLabels(
    val title: String,
    val emailHint: String,
    val passwordHint: String,
    val confirmPasswordHint: String,
    val organizationNameHint: String,
    val innHint: String,
    val signUp: String,
    val alreadyHaveAccount: String,
    val signIn: String,
    val dismiss: String,
)
