/*
 * Serializable company record; id and name are required, and logoUrl defaults to null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class MaterialCompanyDto(
    val id: String,
    val name: String,
    val logoUrl: String? = null,
)
