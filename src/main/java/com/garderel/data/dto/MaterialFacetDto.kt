package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** A facet value (exhibition or company) with the number of materials under it. */
@Serializable
data class MaterialFacetDto(val id: String, val name: String, val total: Int = 0)
