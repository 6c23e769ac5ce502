/*
 * Organization profile data, with nullable optional details, custom-image flags for the logo and
 * banner, and a canEdit permission.
 */
package com.garderel.shared.profile

data class OrganizationInfo(
    val name: String,
    val inn: String?,
    val logoUrl: String?,
    val logoIsCustom: Boolean,
    val bannerUrl: String?,
    val bannerIsCustom: Boolean,
    val city: String?,
    val phone: String?,
    val website: String?,
    val description: String?,
    val categories: List<OrgCategoryChip>,
    val canEdit: Boolean,
)
