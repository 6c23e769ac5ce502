/*
 * Serializable manager record where only userId is required; the other fields default to null when
 * absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ManagerDto(
    val userId: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val position: String? = null,
    val avatarUrl: String? = null,
)
