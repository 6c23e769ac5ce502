/*
 * Describes one exhibition for kotlinx serialization; only id, name, startDate and endDate are
 * required, and every other field falls back to its default when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Dates stay as unparsed strings here.
 */
@Serializable
data class ExhibitionDto(
    val id: String,
    val name: String,
    val categories: List<ExhibitionCategoryDto> = emptyList(),
    val city: String? = null,
    val venueAddress: String = "",
    val startDate: String,
    val endDate: String,
    val coverUrl: String? = null,
    val phase: String = "upcoming",
    val participation: ExhibitionParticipationDto? = null,
)
