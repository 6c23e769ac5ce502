/*
 * Holds one company material record for kotlinx serialization; only id and title must be present
 * in the input.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults below, so kind becomes "other", visibility "public" and the rest
 * null.
 */
@Serializable
data class CompanyMaterialDto(
    val id: String,
    val title: String,
    val kind: String = "other",
    val mime: String? = null,
    val sizeBytes: String? = null,
    val url: String? = null,
    val visibility: String = "public",
    val exhibitionId: String? = null,
    val createdAt: String? = null,
)
