/*
 * Serializable page of participant items; when total, page or limit are absent, they decode as 0,
 * 1 and 24.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExhibitionParticipantsPageDto(
    val items: List<ExhibitionParticipantDto>,
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 24,
)
