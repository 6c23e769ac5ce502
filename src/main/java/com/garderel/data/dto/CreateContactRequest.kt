/*
 * Serializable request body with a required token; exhibitionId and clientRef default to null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateContactRequest(
    val token: String,
    val exhibitionId: String? = null,
    val clientRef: String? = null
)
