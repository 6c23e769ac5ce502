/*
 * Categories a notification can belong to, as carried by NotificationItem.kind.
 */
package com.garderel.shared.notifications

enum class NotificationKind {
    ContactPending,
    ContactConfirmed,
    Message,
    MeetingReady,
    MeetingFailed,
    AccessGranted,
    AccessRejected,
    System,
}
