/*
 * Holds one chat message prepared for display: its text, author and company details, attachments,
 * time and day labels, and flags marking where it falls within a series.
 */
package com.garderel.shared.chat

data class ChatMessageItem(
    val id: String,
    val kind: ChatMessageKind,
    val body: String,
    val mine: Boolean,
    val authorName: String?,
    val authorAvatarUrl: String?,
    val authorCompanyName: String? = null,
    val authorCompanyLogoUrl: String? = null,
    val timeLabel: String,
    val dayKey: String,
    val attachments: List<ChatAttachmentItem>,
    val systemText: String?,
    val isFirstInSeries: Boolean,
    val isLastInSeries: Boolean,
    val daySeparatorLabel: String?,
)
