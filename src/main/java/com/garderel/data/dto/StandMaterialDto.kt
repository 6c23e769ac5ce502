package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id and title must appear in decoded input; any other missing field takes its default, and
 * sizeBytes stays text rather than a number.
 */
@Serializable
data class StandMaterialDto(
    val id: String,
    val title: String,
    val kind: String = "other",
    val mime: String? = null,
    val sizeBytes: String? = null,
    val url: String? = null,
    val visibility: String = "public",
    val standOnly: Boolean = false,
    val onStand: Boolean = true,
    val locked: Boolean = false,
    val createdAt: String? = null,
)
