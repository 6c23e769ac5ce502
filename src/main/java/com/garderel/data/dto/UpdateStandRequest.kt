/*
 * Serializable stand-update payload with one description, which is required and cannot be null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateStandRequest(
    val description: String
)
