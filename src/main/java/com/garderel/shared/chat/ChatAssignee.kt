/*
 * Immutable value, compared by all four fields; subtitle and avatarUrl may be null.
 */
package com.garderel.shared.chat

data class ChatAssignee(
    val id: String,
    val title: String,
    val subtitle: String?,
    val avatarUrl: String?,
)
