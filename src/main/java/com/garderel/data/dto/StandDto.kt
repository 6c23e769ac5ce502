package com.garderel.data.dto

import kotlinx.serialization.Serializable

// ── Models ────────────────────────────────────────────────────────────────────

@Serializable
data class StandDto(
    val participationId: String,
    val role: String = "exhibitor",
    val accessStatus: String = "none",
    val description: String? = null,
    val isMine: Boolean = false,
    val canManage: Boolean = false,
    val company: StandCompanyDto,
    val exhibition: StandExhibitionDto,
    val materials: List<StandMaterialDto> = emptyList(),
    val managers: List<ManagerDto> = emptyList(),
    val managerLimit: Int = 2
)
