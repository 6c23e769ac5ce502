/*
 * Carries the full detail of one exhibition, as decoded by kotlinx.serialization, with nested
 * categories and participation.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id, name, startDate and endDate are required, and decoding fails without them; other
 * missing keys take their defaults, so an absent phase reads as upcoming. Dates stay as unparsed
 * strings.
 */
@Serializable
data class ExhibitionDetailDto(
    val id: String,
    val name: String,
    val categories: List<ExhibitionCategoryDto> = emptyList(),
    val city: String? = null,
    val venueAddress: String = "",
    val startDate: String,
    val endDate: String,
    val coverUrl: String? = null,
    val phase: String = "upcoming",
    val description: String? = null,
    val organizerName: String? = null,
    val organizerPhone: String? = null,
    val organizerEmail: String? = null,
    val organizerSite: String? = null,
    val participation: ExhibitionParticipationDto? = null,
)
