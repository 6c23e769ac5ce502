package com.garderel.shared.chat

/** One item in the chats list. */
data class ThreadListItem(
    val id: String,
    val isSupport: Boolean,
    val title: String,
    val personName: String?,
    val personPosition: String?,
    val hasResponsible: Boolean,
    val logoUrl: String?,
    val personAvatarUrl: String?,
    val preview: String,
    val lastMine: Boolean,
    val hasAttachment: Boolean,
    val timeLabel: String,
    val unreadCount: Int,
    val isFavorite: Boolean,
    val isMuted: Boolean,
    val isBroadcast: Boolean,
    val sortTimestamp: String = "",
)
