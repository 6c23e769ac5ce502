/*
 * Carries one organization's profile, category list, material count and permission flags as a
 * kotlinx.serialization data class.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so input missing either fails to decode; any other absent field
 * takes its default, such as isActive true or materialsCount 0.
 */
@Serializable
data class OrganizationDto(
    val isPersonal: Boolean = false,
    val id: String,
    val name: String,
    val inn: String? = null,
    val logoUrl: String? = null,
    val logoIsCustom: Boolean = false,
    val bannerUrl: String? = null,
    val bannerIsCustom: Boolean = false,
    val city: String? = null,
    val phone: String? = null,
    val website: String? = null,
    val description: String? = null,
    val isActive: Boolean = true,
    val categories: List<OrganizationCategoryDto> = emptyList(),
    val materialsCount: Int = 0,
    // Permission flags default to false when absent.
    val canEdit: Boolean = false,
    val canManageTeam: Boolean = false,
    val isOwner: Boolean = false,
)
