/*
 * Serializable pair of organization name and email, each null when absent from input.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitationInfoDto(
    val organizationName: String? = null,
    val email: String? = null,
)
