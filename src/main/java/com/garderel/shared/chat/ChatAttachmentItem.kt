/*
 * Holds one chat attachment's display data, including optional link and size label.
 */
package com.garderel.shared.chat

data class ChatAttachmentItem(
    val id: String,
    val title: String,
    val url: String?,
    val isImage: Boolean,
    val sizeLabel: String?,
    val ext: String,
)
