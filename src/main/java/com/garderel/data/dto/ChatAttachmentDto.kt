/*
 * Serializable record of one chat attachment, where absent mime, sizeBytes or url fields decode as
 * null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachmentDto(
    val id: String,
    val title: String,
    val kind: String,
    val mime: String? = null,
    val sizeBytes: Long? = null,
    val url: String? = null,
)
