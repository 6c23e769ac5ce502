/*
 * Serializable organization reference; isPersonal becomes false when the input omits that field.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationRefDto(
    val id: String,
    val name: String,
    val isPersonal: Boolean = false
)
