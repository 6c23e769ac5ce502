package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Карточка компании. */
@Serializable
data class CompanyCardDto(
    val id: String,
    val name: String? = null,
    val inn: String? = null,
    val logoUrl: String? = null,
    val bannerUrl: String? = null,
    val city: String? = null,
    val website: String? = null,
    val phone: String? = null,
    val description: String? = null,
    val categories: List<OrganizationCategoryDto> = emptyList(),
    val bookmarked: Boolean = false,
    val isMine: Boolean = false,
    val canReport: Boolean = false,
    val canBookmark: Boolean = false,
    val canWrite: Boolean = false,
    val canManageMaterials: Boolean = false,
    val canManageTeam: Boolean = false,
    val memberSince: String? = null,
    val exhibitions: CompanyExhibitionsDto = CompanyExhibitionsDto(),
    val people: List<CompanyPersonDto> = emptyList(),
    val materials: List<CompanyMaterialDto> = emptyList(),
)
