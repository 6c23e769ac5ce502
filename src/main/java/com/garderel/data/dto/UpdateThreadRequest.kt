/*
 * Serializable request body with optional folder, favorite and muted values for a thread; each
 * defaults to null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateThreadRequest(
    val folder: String? = null,
    val isFavorite: Boolean? = null,
    val isMuted: Boolean? = null
)
