/*
 * Serializable participation record; id, role and accessStatus are required, and both flags decode
 * as false when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExhibitionParticipationDto(
    val id: String,
    val role: String,
    val accessStatus: String,
    val accessActive: Boolean = false,
    val isStandStaff: Boolean = false,
)
