/*
 * Company profile with nullable city, logo and banner, plus a material count and its text.
 */
package com.garderel.shared.home

data class CompanyVisitka(
    val id: String,
    val name: String,
    val city: String?,
    val logoUrl: String?,
    val bannerUrl: String?,
    val materialsCount: Int,
    val materialsCountLabel: String,
)
