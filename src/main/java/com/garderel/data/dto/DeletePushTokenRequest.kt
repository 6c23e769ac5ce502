/*
 * Serializable request body with one required string field, installId, and no defaults.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeletePushTokenRequest(
    val installId: String,
)
