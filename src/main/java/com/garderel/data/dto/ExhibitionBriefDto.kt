/*
 * Holds a short exhibition summary for kotlinx.serialization; dates stay plain strings.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id and name must be present; every other field defaults to null.
 */
@Serializable
data class ExhibitionBriefDto(
    val id: String,
    val name: String,
    val city: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val coverUrl: String? = null,
    val phase: String? = null,
)
