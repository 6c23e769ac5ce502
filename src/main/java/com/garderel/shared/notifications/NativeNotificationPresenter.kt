/*
 * The platform notification surface. Every operation takes a session id, which NativeNotifications
 * passes through only after checking it against its current session.
 */
package com.garderel.shared.notifications

interface NativeNotificationPresenter {
    fun setBadge(
        count: Int,
        sessionId: Long,
    )

    fun clearChat(
        threadId: String,
        sessionId: Long,
    )

    fun clearNotification(
        id: String,
        sessionId: Long,
    )

    fun clearAll(sessionId: Long)

    fun resetSession(sessionId: Long)
}
