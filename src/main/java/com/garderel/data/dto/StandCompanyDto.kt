/*
 * Serializable company record needing id and name; city and logoUrl default to null, so input may
 * omit them.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class StandCompanyDto(
    val id: String,
    val name: String,
    val city: String? = null,
    val logoUrl: String? = null
)
