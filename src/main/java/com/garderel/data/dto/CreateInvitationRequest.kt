/*
 * Serializable invitation request whose single email field defaults to null when omitted.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateInvitationRequest(val email: String? = null)
