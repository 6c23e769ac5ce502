/*
 * One notification entry: its kind and icon, title and body, read flag, a preformatted time label
 * and an optional deeplink.
 */
package com.garderel.shared.notifications

import com.garderel.shared.designsystem.GarderelIcon

data class NotificationItem(
    val id: String,
    val kind: NotificationKind,
    val icon: GarderelIcon,
    val title: String,
    val body: String,
    val deeplink: String?,
    val isRead: Boolean,
    val timeLabel: String,
)
