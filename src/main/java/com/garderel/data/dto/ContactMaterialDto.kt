/*
 * Holds one contact material record as a serializable value, with defaults filling fields that are
 * absent from the decoded input.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, id and title are required; kind, visibility, standOnly and hidden take their
 * listed defaults, and the other fields become null.
 */
@Serializable
data class ContactMaterialDto(
    val id: String,
    val sourceMaterialId: String? = null,
    val title: String,
    val kind: String = "other",
    val mime: String? = null,
    val sizeBytes: String? = null,
    val url: String? = null,
    val visibility: String = "public",
    val exhibitionId: String? = null,
    val standOnly: Boolean = false,
    val hidden: Boolean = false,
    val createdAt: String? = null,
)
