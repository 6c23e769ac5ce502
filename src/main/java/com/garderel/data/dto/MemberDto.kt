/*
 * Carries one member record in a form kotlinx.serialization can encode and decode.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, email or status is missing; any other absent field takes its default of
 * null or false.
 */
@Serializable
data class MemberDto(
    val id: String,
    val email: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val status: String,
    val emailVerified: Boolean = false,
    val orgRole: String? = null,
    val position: String? = null,
    val avatarUrl: String? = null,
    val createdAt: String? = null
)
