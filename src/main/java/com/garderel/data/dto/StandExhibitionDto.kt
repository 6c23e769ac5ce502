/*
 * Holds one exhibition record for kotlinx serialization, with the city and cover URL defaulting to
 * null when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class StandExhibitionDto(
    val id: String,
    val name: String,
    val city: String? = null,
    val startDate: String,
    val endDate: String,
    val coverUrl: String? = null
)
