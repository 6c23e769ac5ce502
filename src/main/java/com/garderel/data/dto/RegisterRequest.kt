/*
 * Serializable registration payload with login credentials, organization name and inn, all
 * required.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val organizationName: String,
    val inn: String,
)
