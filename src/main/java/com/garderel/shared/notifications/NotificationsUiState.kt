/*
 * Screen state for the notifications list: Content carrying the items or their load status, plus
 * paging flags, the unread count, and an operationError kept apart from the load error inside
 * content.
 */
package com.garderel.shared.notifications

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading

data class NotificationsUiState(
    val content: Content<List<NotificationItem>> = Content.Loading,
    val labels: NotificationsLabels,
    val unreadCount: Int = 0,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val operationError: UiError? = null,
) {
    /**
     * Falls back to an empty list whenever dataOrNull yields null.
     */
    val items: List<NotificationItem> get() = content.dataOrNull.orEmpty()
    val isLoading get() = content.isLoading
    val error get() = content.errorOrNull
}
