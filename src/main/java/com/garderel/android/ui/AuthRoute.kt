package com.garderel.android.ui

/** Starter-screen mode. */
enum class AuthRoute { Login, Register, ForgotPassword }
