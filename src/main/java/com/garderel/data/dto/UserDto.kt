package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Користувач системи.
 */
@Serializable
data class UserDto(
    val id: String? = null,
    val email: String,
    val emailVerified: Boolean = false,
    val status: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val position: String? = null,
    val orgRole: String? = null,
    val avatarUrl: String? = null,
    val avatarIsCustom: Boolean = false,
    val organization: OrganizationRefDto? = null
)
