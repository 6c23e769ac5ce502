/*
 * Wraps either a sent message or a pending local message in one row type, keyed by the message id
 * or the local key.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatMessageItem
import com.garderel.shared.chat.ChatMessageKind
import com.garderel.shared.chat.PendingChatMessage

internal sealed class ChatRow(val key: String) {
    /**
     * System messages never count as mine, and pending rows always do.
     */
    val mine: Boolean
        get() =
            when (this) {
                is Message -> item.mine && item.kind != ChatMessageKind.System
                is Pending -> true
            }

    class Message(val item: ChatMessageItem) : ChatRow(item.id)

    class Pending(val item: PendingChatMessage) : ChatRow(item.localKey)
}
