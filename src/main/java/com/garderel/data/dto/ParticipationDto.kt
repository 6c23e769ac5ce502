/*
 * Holds one participation record decoded through kotlinx.serialization, with its exhibition
 * summary and manager list.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id, exhibitionId, role, accessStatus and exhibition must be present when decoding; the
 * other fields take their defaults when absent, such as managerLimit 2.
 */
@Serializable
data class ParticipationDto(
    val id: String,
    val exhibitionId: String,
    val role: String,
    val accessStatus: String,
    val accessActive: Boolean = false,
    val accessExpiresAt: String? = null,
    val managerLimit: Int = 2,
    val isStandStaff: Boolean = false,
    val standMaterialsCount: Int = 0,
    val accessRequestedAt: String? = null,
    val exhibition: ExhibitionBriefDto,
    val managers: List<ManagerDto> = emptyList(),
)
