/*
 * Serializable file preview metadata; mime becomes null when the field is absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class FilePreviewDto(
    val url: String,
    val etag: String,
    val sizeBytes: Long,
    val fileName: String,
    val mime: String? = null,
)
