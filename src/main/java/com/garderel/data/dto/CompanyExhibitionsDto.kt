/*
 * Groups a company's exhibitions into current, upcoming and past lists, plus a separate past
 * count.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as empty lists or zero.
 */
@Serializable
data class CompanyExhibitionsDto(
    val current: List<CompanyExhibitionDto> = emptyList(),
    val upcoming: List<CompanyExhibitionDto> = emptyList(),
    val past: List<CompanyExhibitionDto> = emptyList(),
    val pastCount: Int = 0,
)
