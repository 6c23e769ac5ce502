/*
 * Request body carrying an email and password to accept an invitation.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AcceptInvitationRequest(
  val email: String,
  val password: String,
)
