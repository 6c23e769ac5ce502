/*
 * Carries a company summary, with its categories and bookmark flag, for kotlinx serialization.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields become null, an empty list or false.
 */
@Serializable
data class CompanySummaryDto(
    val id: String,
    val name: String? = null,
    val inn: String? = null,
    val logoUrl: String? = null,
    val bannerUrl: String? = null,
    val city: String? = null,
    val website: String? = null,
    val categories: List<OrganizationCategoryDto> = emptyList(),
    val bookmarked: Boolean = false,
)
