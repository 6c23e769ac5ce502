/*
 * Holds one immutable snapshot of a chat screen; messages, loading flag and error all derive from
 * the single content field, so they can't disagree.
 */
package com.garderel.shared.chat

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.getDataOrNull
import com.garderel.shared.core.getErrorOrNull
import com.garderel.shared.core.isLoading

/** UI state of a single chat screen: loaded messages, outgoing messages, attachment and mute status. */
data class ChatUiState(
    val content: Content<List<ChatMessageItem>> = Content.Loading,
    val pending: List<PendingChatMessage> = emptyList(),
    val peer: ChatPeer? = null,
    val attachment: SelectedAttachment? = null,
    val uploadProgress: Float? = null,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val pendingOpen: PendingFileOpen? = null,
    val attachmentError: UiError? = null,
    val isMuted: Boolean = false,
    val muting: Boolean = false,
    val muteError: UiError? = null,
    val labels: ChatLabels,
) {
    /**
     * Null from getDataOrNull becomes an empty list, so callers never handle null.
     */
    val messages: List<ChatMessageItem> get() = content.getDataOrNull().orEmpty()
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.getErrorOrNull()
    /**
     * A selected attachment allows sending whatever the upload progress is; without one, any
     * non-null progress, even 0.5, blocks it.
     */
    val canSend: Boolean get() = attachment != null || uploadProgress == null
}
