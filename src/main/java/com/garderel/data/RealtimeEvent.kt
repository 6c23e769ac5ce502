/*
 * Defines the closed set of realtime events; since the interface is sealed, a when over
 * RealtimeEvent can match every subtype without an else branch.
 */
package com.garderel.data

import com.garderel.data.dto.ChatMessageDto
import com.garderel.data.dto.NotificationDto
import com.garderel.data.dto.ThreadDto

/** Événements temps réel. */
sealed interface RealtimeEvent {
    data class ContactNew(val contactId: String, val status: String) : RealtimeEvent
    data class ContactChanged(val contactId: String) : RealtimeEvent
    data class ContactOpen(val contactId: String) : RealtimeEvent
    data class MessageNew(val message: ChatMessageDto) : RealtimeEvent
    /** threadId peut être null. */
    data class ThreadAssigned(val threadId: String?) : RealtimeEvent
    data class NotificationNew(val notification: NotificationDto) : RealtimeEvent
    data class NotificationRead(val notificationId: String) : RealtimeEvent
    /**
     * Singleton with no payload; match it with is or equality, not by fields.
     */
    data object NotificationsReadAll : RealtimeEvent
    data class ThreadUpdated(val thread: ThreadDto) : RealtimeEvent
    /**
     * unreadCount defaults to null when no count is supplied.
     */
    data class ThreadRead(val threadId: String, val unreadCount: Int? = null) : RealtimeEvent
    data class ThreadAccessRevoked(val threadId: String) : RealtimeEvent
    data class NotificationsRemoved(val ids: List<String>) : RealtimeEvent
    /**
     * Singleton with no payload, like NotificationsReadAll.
     */
    data object Connected : RealtimeEvent
}
