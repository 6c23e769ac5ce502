package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** One page of the materials feed with the facet counts of the whole filtered set. */
@Serializable
data class MaterialFeedDto(
    val items: List<MaterialFeedItemDto> = emptyList(),
    val facets: MaterialFacetsDto = MaterialFacetsDto(),
)
