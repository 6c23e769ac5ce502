/*
 * Holds the localized display strings shown on the forgot-password screen.
 */
package com.garderel.shared.auth

public data class ForgotPasswordLabels(
    val title: String,
    val subtitle: String,
    val emailHint: String,
    val submit: String,
    val sent: String,
    val back: String,
    val dismiss: String,
)
