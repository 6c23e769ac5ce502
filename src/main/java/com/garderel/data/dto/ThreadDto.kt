package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** A chat thread: support or with a company, its folder, flags, unread count and last message. */
@Serializable
data class ThreadDto(
    val id: String,
    val kind: String = "direct",
    val folder: String? = null,
    val isFavorite: Boolean = false,
    val isMuted: Boolean = false,
    val unreadCount: Int = 0,
    val lastMessage: ThreadLastMessageDto? = null,
    val lastMessageAt: String? = null,
    val counterpart: ThreadCounterpartDto? = null,
)
