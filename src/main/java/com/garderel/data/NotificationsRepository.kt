package com.garderel.data

import com.garderel.data.dto.NotificationDto
import com.garderel.data.dto.PageDto

/**
 * Лента уведомлений: список, счётчик непрочитанных, отметки прочтения. Прочтение рассылается
 * локально через [RealtimeClient.emitLocal], как и в [MessagesRepository].
 */
class NotificationsRepository(
    private val api: GarderelApi,
    private val realtime: RealtimeClient,
) {
    suspend fun list(limit: Int): PageDto<NotificationDto> = api.notifications(limit)

    suspend fun unreadCount(): Int = api.notificationsUnreadCount().count

    suspend fun markRead(id: String) {
        api.markNotificationRead(id)
        realtime.emitLocal(RealtimeEvent.NotificationRead(id))
    }

    suspend fun markAllRead() {
        api.markAllNotificationsRead()
        realtime.emitLocal(RealtimeEvent.NotificationsReadAll)
    }
}
