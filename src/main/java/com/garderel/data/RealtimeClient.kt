/*
 * Keeps one WebSocket session at a time, opened through GarderelApi, and runs it inside a single
 * loop coroutine held in loopJob. Each text frame goes through parse and is published on events,
 * the one stream that subscribers read. The chat chosen through viewChat lives in a StateFlow, and
 * for each session a collector sends that value to the server. When a session ends, the loop waits
 * out its backoff, calls api.me() and opens a new socket. It stops only when its job is cancelled.
 */
package com.garderel.data

import com.garderel.data.dto.ChatMessageDto
import com.garderel.data.dto.NotificationDto
import com.garderel.data.dto.ThreadDto
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.random.Random

/**
 * Realtime-канал GardeRel по WebSocket. Читает сообщения вида
 * `{ type, payload }` и переводит их в типизированные [RealtimeEvent].
 *
 * Жизненный цикл управляется [start]/[stop]. Обрыв → переподключение с
 * экспоненциальной задержкой и джиттером. После `ws.connected` шлём
 * `chat.view` с открытым сейчас чатом.
 */
class RealtimeClient(
    private val api: GarderelApi,
    private val logger: Logger,
) {
    /**
     * Открытый чат и его владелец. Владелец нужен, чтобы один экран не
     * «закрыл» чат, на который успел перейти другой.
     */
    internal data class ViewedChat(val owner: String, val threadId: String)

    /**
     * With ignoreUnknownKeys, extra fields do not make decoding fail. A decoding failure would
     * drop the whole frame, because parse returns null.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps a failing child, such as a per-session sender, from cancelling the scope
     * and the other coroutines in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * At most one loop is tracked here. start, reconnect and stop all read or replace it.
     */
    private var loopJob: Job? = null

    /**
     * The 64-slot buffer lets tryEmit succeed without suspending while there is room. If the
     * buffer is full, emitLocal's event is dropped, while emit in runLoop suspends instead. With
     * no subscribers, events are lost.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events

    // Открытый сейчас чат; null — открыт только список.
    private val viewedChat = MutableStateFlow<ViewedChat?>(null)

    /**
     * Объявить открытый чат владельца [owner]; `threadId == null` — владелец
     * закрыл свой чат.
     */
    fun viewChat(owner: String, threadId: String?) {
        // A non-null id always replaces the value, whoever owned it, so the last screen to open a
        // chat wins.
        if (threadId != null) {
            viewedChat.value = ViewedChat(owner, threadId)
        } else if (viewedChat.value?.owner == owner) {
            // Закрыл тред — обратно на список. Чужого владельца не трогаем.
            viewedChat.value = null
        }
    }

    private suspend fun sendView(session: DefaultClientWebSocketSession) {
        // Reads the current value at send time, so the periodic resend also picks up the latest
        // chat.
        val threadId = viewedChat.value?.threadId
        val frame = buildJsonObject {
            put("event", "chat.view")
            put("data", buildJsonObject {
                // When no chat is open, threadId is still sent as an explicit JSON null, so the
                // key is always present.
                if (threadId != null) put("threadId", threadId) else put("threadId", JsonNull)
            })
        }
        session.send(Frame.Text(frame.toString()))
    }

    fun start() {
        val job = loopJob
        // Calling start while the loop is running does nothing.
        if (job != null && job.isActive) return
        loopJob = scope.launch { runLoop() }
    }

    fun stop() {
        // The viewed chat is cleared first, so a later start does not announce a stale chat.
        viewedChat.value = null
        loopJob?.cancel()
        loopJob = null
    }

    /** Переоткрыть сокет, если цикл уже запущен. */
    fun reconnect() {
        // Does nothing before start or after stop. Cancelling the old job runs runLoop's finally
        // block, which closes the current socket.
        if (loopJob == null) return
        loopJob?.cancel()
        loopJob = scope.launch { runLoop() }
    }

    /** Локально эмитнуть событие. */
    fun emitLocal(event: RealtimeEvent) {
        _events.tryEmit(event)
    }

    private suspend fun runLoop() {
        var attempt = 0
        while (scope.isActive) {
            try {
                val ws = api.openRealtimeSocket()
                var viewJob: Job? = null
                var pingJob: Job? = null
                // The counter resets only after a socket opens, so one successful connection makes
                // the next wait short again.
                attempt = 0
                try {
                    for (frame in ws.incoming) {
                        // Non-text frames and frames that parse rejects are skipped without ending
                        // the session.
                        val text = (frame as? Frame.Text)?.readText() ?: continue
                        val parsed = parse(text) ?: continue
                        // На первом ws.connected сессии: шлём chat.view при каждой
                        // смене открытого чата и периодически повторяем его.
                        if (parsed == RealtimeEvent.Connected && viewJob == null) {
                            // StateFlow.collect delivers the current value at once, so chat.view
                            // goes out right after ws.connected and again on each change. Because
                            // viewJob belongs to this session, the senders start once per session.
                            viewJob = scope.launch {
                                viewedChat.collect { runCatching { sendView(ws) } }
                            }
                            // Both senders run in scope, not as children of the loop, so only the
                            // finally block stops them.
                            pingJob = scope.launch {
                                while (isActive) {
                                    delay(15_000)
                                    runCatching { sendView(ws) }
                                }
                            }
                        }
                        // If the buffer is full, this suspends and reading of frames pauses with
                        // it.
                        _events.emit(parsed)
                    }
                } finally {
                    viewJob?.cancel()
                    pingJob?.cancel()
                    // close can fail on a socket that is already broken. cancel then tears the
                    // session down regardless.
                    runCatching { ws.close() }
                    ws.cancel()
                }
            } catch (e: CancellationException) {
                // Rethrowing lets stop and reconnect end the loop instead of having the
                // cancellation logged and retried.
                throw e
            } catch (e: Throwable) {
                logger.w(TAG, e) { "Realtime-сокет оборвался" }
            }

            // Переподключение с экспоненциальной задержкой и джиттером.
            val delayMs = minOf(MAX_BACKOFF_MS, 1_000L shl minOf(attempt, 5))
            delay(delayMs + Random.nextLong(0, 1_000))
            attempt++

            runCatching { api.me() }
        }
    }

    /**
     * type is required, so a frame without it fails to decode. payload may be absent.
     */
    @Serializable private data class WsFrame(val type: String, val payload: JsonObject? = null)

    private fun parse(text: String): RealtimeEvent? {
        /**
         * Malformed JSON becomes null, and the frame is ignored.
         */
        val frame = runCatching { json.decodeFromString<WsFrame>(text) }.getOrNull() ?: return null
        val payload = frame.payload
        /**
         * Unknown types give null. So do payloads that fail to decode or lack the required id.
         */
        return when (frame.type) {
            "ws.connected" -> RealtimeEvent.Connected

            "thread.updated" -> payload?.let { runCatching { json.decodeFromJsonElement<ThreadDto>(it) }.getOrNull() }
                ?.let { RealtimeEvent.ThreadUpdated(it) }

            "thread.assigned" -> RealtimeEvent.ThreadAssigned(payload?.str("threadId"))

            "message.new" -> payload?.let { runCatching { json.decodeFromJsonElement<ChatMessageDto>(it) }.getOrNull() }
                ?.let { RealtimeEvent.MessageNew(it) }

            "thread.read" -> {
                val tid = payload?.str("threadId")
                // unreadCount is optional. It becomes null when it is missing or not an integer.
                if (tid != null) RealtimeEvent.ThreadRead(tid, payload?.get("unreadCount")?.jsonPrimitive?.intOrNull) else null
            }

            "thread.access_revoked" -> payload?.str("threadId")?.let { RealtimeEvent.ThreadAccessRevoked(it) }

            "notification.new" -> payload?.let {
                runCatching { json.decodeFromJsonElement<NotificationDto>(it) }.getOrNull()
            }?.let { RealtimeEvent.NotificationNew(it) }

            "notification.read" -> payload?.str("id")?.let { RealtimeEvent.NotificationRead(it) }

            "notification.read_all" -> RealtimeEvent.NotificationsReadAll

            "notification.removed" -> {
                // If ids is missing or not an array, the list is empty, but the event is still
                // emitted.
                val ids = (payload?.get("ids") as? JsonArray)
                    ?.mapNotNull { el -> runCatching { el.jsonPrimitive.content }.getOrNull() }
                    ?: emptyList()
                RealtimeEvent.NotificationsRemoved(ids)
            }

            "contact.new" -> payload?.let { p ->
                p.str("id")?.let { RealtimeEvent.ContactNew(it, p.str("status") ?: "") }
            }

            "contact.open" -> payload?.str("id")?.let { RealtimeEvent.ContactOpen(it) }

            "meeting.ready", "meeting.failed",
            "contact.confirmed", "contact.declined", "contact.updated" -> payload?.str("id")?.let { RealtimeEvent.ContactChanged(it) }

            else -> null
        }
    }

    /**
     * Returns null when the key is missing or the value is not a primitive, because jsonPrimitive
     * throws in that case.
     */
    private fun JsonObject.str(key: String): String? = runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()

    private companion object {
        const val TAG = "RealtimeClient"
        const val MAX_BACKOFF_MS = 30_000L
    }
}
