/*
 * Serializable data holder for one attachment record.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Decoding requires both IDs; missing optional keys default to null.
 */
@Serializable
data class ContactEventFileDto(
    val attachmentId: String,
    val materialId: String,
    val title: String? = null,
    val kind: String? = null,
    val mime: String? = null,
    val sizeBytes: String? = null,
    val url: String? = null,
)
