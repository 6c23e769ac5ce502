/*
 * Serializable company record whose fields all have defaults, so absent keys decode as null or
 * false.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContactCompanyDto(
    val id: String? = null,
    val name: String? = null,
    val city: String? = null,
    val logoUrl: String? = null,
    val isPersonal: Boolean = false
)
