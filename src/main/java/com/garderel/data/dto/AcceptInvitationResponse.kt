/*
 * Reply to accepting an invitation; ok defaults to false when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AcceptInvitationResponse(
  val ok: Boolean = false,
)
