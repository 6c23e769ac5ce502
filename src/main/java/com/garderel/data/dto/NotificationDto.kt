package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** An in-app notification; unread while [readAt] is null. */
@Serializable
data class NotificationDto(
    val id: String,
    val type: String,
    val title: String = "",
    val body: String = "",
    val deeplink: String? = null,
    val readAt: String? = null,
    val createdAt: String,
)
