package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** Snippet of the most recent message in a thread. */
@Serializable
data class ThreadLastMessageDto(
    val kind: String = "text",
    val body: String = "",
    val authorName: String? = null,
    val createdAt: String,
    val hasAttachments: Boolean = false,
    val mine: Boolean = false,
)
