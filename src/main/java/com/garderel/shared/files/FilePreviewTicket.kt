/*
 * Preview data bound to its preparing account and session; size -1 means unknown.
 */
package com.garderel.shared.files

data class FilePreviewTicket(
    val accountId: String?,
    val sessionId: Long,
    val identity: String,
    val url: String,
    val fileName: String,
    val mime: String?,
    val etag: String?,
    val sizeBytes: Long,
)
