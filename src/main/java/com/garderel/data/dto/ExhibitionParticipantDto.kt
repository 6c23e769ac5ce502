package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Ko‘rgazma ishtirokchisi. */
@Serializable
data class ExhibitionParticipantDto(
    val orgId: String,
    val name: String,
    val logoUrl: String? = null,
    val city: String? = null,
    val description: String? = null,
    val categories: List<ExhibitionCategoryDto> = emptyList(),
    /** Jo‘natilmasa false. */
    val isMine: Boolean = false,
)
