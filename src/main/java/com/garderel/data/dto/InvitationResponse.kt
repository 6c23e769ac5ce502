/*
 * Serializable token with expiry string; emailSent defaults to false when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitationResponse(
    val token: String,
    val expiresAt: String,
    val emailSent: Boolean = false,
)
