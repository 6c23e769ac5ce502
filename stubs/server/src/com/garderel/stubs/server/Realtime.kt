// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the realtime WebSocket that the app's
// RealtimeClient speaks. It sends `{"type":"ws.connected","payload":{}}` first, then the events that [publish] sends
// to a user as `{"type":…,"payload":{…}}`, and records the chat each socket views (`{"event":"chat.view",…}` frames).
package com.garderel.stubs.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList

class Realtime(private val store: Store) {
    private class Socket(val userId: String, val session: DefaultWebSocketServerSession) {
        /** The thread of the last chat.view, null while only the list is open. */
        @Volatile var viewedThread: String? = null
    }

    private val sockets = CopyOnWriteArrayList<Socket>()

    /** Sends the event [type] with [payload] to every open socket of [userId]. */
    fun publish(userId: String, type: String, payload: JsonObject = JsonObject(emptyMap())) {
        val text = buildJsonObject { put("type", type); put("payload", payload) }.toString()
        sockets.filter { it.userId == userId }.forEach { it.session.outgoing.trySend(Frame.Text(text)) }
    }

    /** The threads that [userId]'s open sockets view now. */
    fun viewedThreads(userId: String): List<String> = sockets.filter { it.userId == userId }.mapNotNull { it.viewedThread }

    suspend fun serve(session: DefaultWebSocketServerSession, accessToken: String?) {
        val user = accessToken?.let(store::userByAccess)
            ?: return session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "AUTH_TOKEN_INVALID"))
        session.send(Frame.Text("""{"type":"ws.connected","payload":{}}"""))
        val socket = Socket(user.id, session)
        sockets += socket
        try {
            for (frame in session.incoming) {
                val message = (frame as? Frame.Text)?.readText()
                    ?.let { runCatching { StubJson.parseToJsonElement(it).jsonObject }.getOrNull() } ?: continue
                if (message["event"]?.jsonPrimitive?.contentOrNull == "chat.view") {
                    socket.viewedThread = runCatching { message["data"]?.jsonObject?.get("threadId")?.jsonPrimitive?.contentOrNull }.getOrNull()
                }
            }
        } finally {
            sockets -= socket
        }
    }
}
