package com.garderel.shared.chat

/** A message we're still sending (optimistic) or that failed to send. */
data class PendingChatMessage(
    val localKey: String,
    val body: String,
    val attachmentName: String?,
    val isImageAttachment: Boolean,
    val failed: Boolean,
)
