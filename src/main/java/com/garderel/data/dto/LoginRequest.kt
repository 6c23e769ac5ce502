/*
 * Serializable credentials carrying email and password, both required for serialization.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
