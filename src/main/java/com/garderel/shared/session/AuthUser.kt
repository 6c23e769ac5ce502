package com.garderel.shared.session

/** The signed-in user as the session knows it. */
data class AuthUser(val email: String)
