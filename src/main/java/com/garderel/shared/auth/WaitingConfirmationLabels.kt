/*
 * Holds the localized texts for the screen that waits for email confirmation.
 */
package com.garderel.shared.auth

data class WaitingConfirmationLabels(
    val title: String,
    val resend: String,
    val waiting: String,
    val spamHint: String,
    val wrongEmail: String,
    val logout: String,
)
