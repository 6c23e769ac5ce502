/*
 * Carries four integer values and two facet lists decoded with kotlinx serialization.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding still works when a key is absent from the input.
 */
@Serializable
data class MaterialFacetsDto(
    val catalog: Int = 0,
    val stand: Int = 0,
    val contact: Int = 0,
    val meeting: Int = 0,
    val exhibitions: List<MaterialFacetDto> = emptyList(),
    val companies: List<MaterialFacetDto> = emptyList(),
)
