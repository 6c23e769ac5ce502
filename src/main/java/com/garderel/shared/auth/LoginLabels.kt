package com.garderel.shared.auth

/** Fully resolved user-facing strings for the login screen. */
data class LoginLabels(
    val title: String,
    val tagline: String,
    val emailHint: String,
    val passwordHint: String,
    val signIn: String,
    val noAccount: String,
    val signUp: String,
    val forgotPassword: String,
    val dismiss: String,
)
