/*
 * Serializable category holding an id, a slug and an optional string-to-string translations map
 * that defaults to null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationCategoryDto(
    val id: String,
    val slug: String,
    val translations: Map<String, String>? = null
)
