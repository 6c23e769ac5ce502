package com.garderel.shared.home

/** Открытый чат с компанией. */
data class OpenedChat(
    val threadId: String,
    val title: String,
    val logoUrl: String?,
)
