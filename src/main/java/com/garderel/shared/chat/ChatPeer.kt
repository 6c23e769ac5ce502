/*
 * Describes the other side of a chat, with a flag for support conversations.
 */
package com.garderel.shared.chat

data class ChatPeer(
    val title: String,
    val subtitle: String?,
    val logoUrl: String?,
    val isSupport: Boolean,
)
