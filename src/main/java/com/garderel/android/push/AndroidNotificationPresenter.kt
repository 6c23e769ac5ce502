package com.garderel.android.push

import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garderel.shared.notifications.NativeNotificationPresenter

/**
 * Android 구현체. `NotificationManager.getActiveNotifications()` 으로 시스템이
 * 실제로 띄우고 있는 우리 알림만 찾아 태그로 취소.
 */
class AndroidNotificationPresenter(private val context: Context) : NativeNotificationPresenter {

    // 마지막으로 본 session 을 기억 — `resetSession` 이 더 큰 session 을 넣어주면
    // 다른 메서드들이 그 session 과 일치할 때만 반응.
    @Volatile private var session: Long = -1L

    override fun resetSession(sessionId: Long) {
        synchronized(this) {
            // Only a strictly newer session is accepted. Equal or older ids are ignored, and the
            // initial -1 lets any non-negative id through.
            if (sessionId <= session) return
            session = sessionId
            // The session is stored first because clearAll ignores any id other than the current
            // one.
            clearAll(sessionId)
        }
    }

    override fun setBadge(count: Int, sessionId: Long) {
        synchronized(this) {
            if (sessionId != session) return
            // count 가 0 이면 남아 있는 알림을 모두 지운다.
            if (count == 0) clearAll(sessionId)
        }
    }

    override fun clearChat(threadId: String, sessionId: Long) {
        synchronized(this) {
            if (sessionId != session) return
            // collapseKey + deeplink 두 가지 tag 로 취소 시도.
            NotificationManagerCompat.from(context).cancel("thread:$threadId", GarderelMessagingService.NOTIFICATION_ID)
            // This tag hits notifications whose collapseKey fell back to the deeplink.
            NotificationManagerCompat.from(context).cancel("garderel://chats/$threadId", GarderelMessagingService.NOTIFICATION_ID)
            // deeplink extra 가 일치하는 active notification 도 모두 취소.
            val targetDeeplink = "garderel://chats/$threadId"
            // This finds the same chat by its deeplink extra when the tag came from some other
            // collapseKey.
            ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?.activeNotifications
                ?.filter { it.notification.extras.getString(GarderelMessagingService.EXTRA_DEEPLINK) == targetDeeplink }
                ?.forEach { NotificationManagerCompat.from(context).cancel(it.tag, it.id) }
        }
    }

    override fun clearNotification(id: String, sessionId: Long) {
        synchronized(this) {
            if (sessionId != session) return
            // service 가 push 에서 notificationId 를 추출해 extras 에 저장해두었으니
            // 동일 extras 를 가진 active notification 만 선별해 cancel.
            ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?.activeNotifications
                ?.filter { it.notification.extras.getString("garderel.notificationId") == id }
                ?.forEach { NotificationManagerCompat.from(context).cancel(it.tag, it.id) }
        }
    }

    /**
     * Cancels every non-ongoing notification of this app with id 1, whatever its tag. Other ids
     * are left alone.
     */
    override fun clearAll(sessionId: Long) {
        synchronized(this) {
            if (sessionId != session) return
            // 우리 알림(id=1, non-ongoing)만 선별.
            ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?.activeNotifications
                ?.filter { it.id == GarderelMessagingService.NOTIFICATION_ID && !it.isOngoing }
                ?.forEach { NotificationManagerCompat.from(context).cancel(it.tag, it.id) }
        }
    }
}
