/*
 * Serializable request body carrying a required email and password pair.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateMemberRequest(
    val email: String,
    val password: String,
)
