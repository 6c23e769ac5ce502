package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** A person on either side of a contact. */
@Serializable
data class ContactPersonDto(
    val id: String,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val position: String? = null,
    val avatarUrl: String? = null,
)
