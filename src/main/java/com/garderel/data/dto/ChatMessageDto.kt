/*
 * Holds one chat message in serialized form: thread, body, optional author details, support flag,
 * creation time as text, and attachments.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, id, threadId and createdAt must be present; any other missing field takes its
 * default, so kind becomes "text" and attachments empty.
 */
@Serializable
data class ChatMessageDto(
    val id: String,
    val clientRef: String? = null,
    val threadId: String,
    val kind: String = "text",
    val body: String = "",
    val authorUserId: String? = null,
    val authorOrgId: String? = null,
    val authorName: String? = null,
    val authorPosition: String? = null,
    val authorCompanyName: String? = null,
    val authorCompanyLogoUrl: String? = null,
    val authorAvatarUrl: String? = null,
    val isSupport: Boolean = false,
    val createdAt: String,
    val attachments: List<ChatAttachmentDto> = emptyList(),
)
