/*
 * Serializable exhibition category; a missing translations map decodes as null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExhibitionCategoryDto(
    val id: String,
    val slug: String,
    val translations: Map<String, String>? = null,
)
