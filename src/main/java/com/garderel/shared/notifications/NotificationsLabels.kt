package com.garderel.shared.notifications

/** Pre-resolved notifications strings. */
data class NotificationsLabels(
    val title: String,
    val subtitle: String,
    val empty: String,
    val emptyHint: String,
    val markAllRead: String,
    val unread: String,
    val loadMore: String,
    val retry: String,
)
