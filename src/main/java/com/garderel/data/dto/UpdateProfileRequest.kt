/*
 * Serializable profile-update payload; all four fields are nullable and have no default.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val firstName: String?,
    val lastName: String?,
    val phone: String?,
    val position: String?
)
