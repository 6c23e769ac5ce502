/*
 * Serializable request for link material: title and url are required, and visibility defaults to
 * null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateLinkMaterialRequest(
    val title: String,
    val url: String,
    val visibility: String? = null
)
