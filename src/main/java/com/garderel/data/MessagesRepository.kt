/*
 * Delegates chat threads, messages, attachments, thread settings and unread counts to GarderelApi.
 * Most methods return the API result unchanged. markRead also publishes local events through
 * RealtimeClient.emitLocal, so subscribers learn of the read state from the same stream as server
 * events.
 */
package com.garderel.data

import com.garderel.data.dto.ChatMessageDto
import com.garderel.data.dto.ThreadDto

/** Репозиторий «Сообщений»: треды, сообщения, вложения и прочитанность через GarderelApi. */
class MessagesRepository(
    private val api: GarderelApi,
    private val realtime: RealtimeClient,
) {
    /**
     * This is read from api on each access and not stored here.
     */
    val baseUrl: String get() = api.baseUrl

    suspend fun threads(folder: String? = null, favorites: Boolean = false): List<ThreadDto> =
        api.chatThreads(folder, favorites)

    suspend fun openThread(counterpartOrgId: String): ThreadDto = api.openChatThread(counterpartOrgId)

    suspend fun supportThread(): ThreadDto = api.supportThread()

    suspend fun messages(threadId: String, before: String? = null, limit: Int = 50): List<ChatMessageDto> =
        api.chatMessages(threadId, before, limit)

    suspend fun send(threadId: String, body: String, clientRef: String? = null): ChatMessageDto =
        api.sendChatMessage(threadId, body, clientRef)

    suspend fun attachFile(
        threadId: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        body: String? = null,
        clientRef: String? = null,
        onProgress: (Float) -> Unit = {},
    ): ChatMessageDto = api.attachChatFile(threadId, bytes, filename, mime, body, clientRef, onProgress)

    /**
     * Отметка прочитанности. Обновлённый тред и событие прочтения
     * рассылаются локально через RealtimeClient.emitLocal.
     */
    suspend fun markRead(threadId: String, lastMessageId: String? = null) {
        val result = api.markChatThreadRead(threadId, lastMessageId)
        val thread = result.thread
        if (thread != null) {
            // ThreadUpdated is emitted only when the server response carries a thread, and always
            // before ThreadRead.
            realtime.emitLocal(RealtimeEvent.ThreadUpdated(thread))
        }
        // ThreadRead is emitted even without a thread. In that case its unread count is null, so
        // subscribers must handle a missing count.
        realtime.emitLocal(RealtimeEvent.ThreadRead(threadId, result.thread?.unreadCount))
    }

    suspend fun thread(threadId: String): ThreadDto = api.chatThread(threadId)

    suspend fun updateThread(
        threadId: String,
        folder: String? = null,
        isFavorite: Boolean? = null,
        isMuted: Boolean? = null,
    ): ThreadDto = api.updateChatThread(threadId, folder, isFavorite, isMuted)

    suspend fun assignThread(threadId: String, userId: String): ThreadDto =
        api.assignChatThread(threadId, userId)

    /**
     * Only the count field of the response is returned.
     */
    suspend fun unreadCount(): Int = api.chatUnreadCount().count
}
