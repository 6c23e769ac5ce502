// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the chats between organisations. The
// threads are those of ExhibitionsState (opened from a contact, a company card or a participant through
// `POST /chats/threads`); the support thread of an organisation is one more of them. Here: messages with paging
// (newest first, `before` a message id), sending with the client's reference (a replay gives the same message),
// file attachments (multipart, served under /files/chat/), read marks and unread counts, folder (inbox or broadcast),
// favourite and mute per user, and the realtime events `message.new`, `thread.updated` and `thread.read`.
package com.garderel.stubs.server

import com.garderel.data.CLIENT_REF_HEADER
import com.garderel.data.dto.ChatAttachmentDto
import com.garderel.data.dto.ChatMessageDto
import com.garderel.data.dto.ReadChatRequest
import com.garderel.data.dto.ReadChatResult
import com.garderel.data.dto.ThreadCounterpartDto
import com.garderel.data.dto.ThreadDto
import com.garderel.data.dto.ThreadLastMessageDto
import com.garderel.data.dto.ThreadPersonDto
import com.garderel.data.dto.UnreadCountDto
import com.garderel.data.dto.UpdateThreadRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The party of a support thread in place of a second organisation. */
const val SUPPORT_PARTY = "support"

class ChatFile(val id: String, val title: String, val mime: String, val sizeBytes: Long, val path: String)

/** A message; [seq] orders the messages of all threads (ids sort the same way). */
class ChatMessage(
    val seq: Long, val threadId: String, val clientRef: String?, val author: User,
    val body: String, val files: List<ChatFile>, val createdAt: Instant,
) {
    val id = "msg-%010d".format(seq)
}

/** One user's view of a thread: its folder, flags and the last message read. */
class ThreadMark {
    @Volatile var folder = "inbox"
    @Volatile var favorite = false
    @Volatile var muted = false
    @Volatile var readSeq = 0L
}

@Serializable class SendMessageBody(val body: String = "", val clientRef: String? = null)

class ChatsState(private val server: StubServer) {
    private val store get() = server.store
    private val threads get() = server.exhibitions.threads
    private val seq = AtomicLong()
    /** The messages of each thread, oldest first. */
    private val messages = ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>>()
    private val marks = ConcurrentHashMap<Pair<String, String>, ThreadMark>()
    /** The person of each organisation in a thread: its last author, else whoever opened it. */
    private val persons = ConcurrentHashMap<Pair<String, String>, User>()

    fun messagesOf(threadId: String): CopyOnWriteArrayList<ChatMessage> = messages.getOrPut(threadId) { CopyOnWriteArrayList() }
    fun mark(threadId: String, user: User): ThreadMark = marks.getOrPut(threadId to user.id) { ThreadMark() }

    /** The thread [id] if [user]'s organisation is a party to it; 404 otherwise. */
    fun thread(id: String, user: User): ChatThread =
        threads[id]?.takeIf { user.org.id in it.orgIds } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    /** The thread between [user]'s organisation and [counterpartOrgId] (made on first use), with [user] as its person there. */
    fun open(user: User, counterpartOrgId: String): ChatThread =
        server.exhibitions.openThread(user, counterpartOrgId).also { persons.putIfAbsent(it.id to user.org.id, user) }

    /** The support thread of [user]'s organisation, made on first use. */
    fun support(user: User): ChatThread {
        val orgIds = setOf(user.org.id, SUPPORT_PARTY)
        synchronized(threads) {
            return threads.values.firstOrNull { it.orgIds == orgIds }
                ?: ChatThread(UUID.randomUUID().toString(), orgIds, store.clock.now()).also { threads[it.id] = it }
        }
    }

    /** The users [thread] is shared with: everyone of its organisations. */
    private fun members(thread: ChatThread) = store.users.values.filter { it.org.id in thread.orgIds }

    fun unread(thread: ChatThread, user: User): Int {
        val read = mark(thread.id, user).readSeq
        return messagesOf(thread.id).count { it.seq > read && it.author.org.id != user.org.id }
    }

    /** Adds a message of [author] and tells every member; a [clientRef] already used by [author] gives the earlier one. */
    fun post(call: ApplicationCall, thread: ChatThread, author: User, body: String, clientRef: String?, files: List<ChatFile>): ChatMessage {
        val list = messagesOf(thread.id)
        val message = synchronized(list) {
            clientRef?.let { ref -> list.firstOrNull { it.author.id == author.id && it.clientRef == ref } }?.let { return it }
            ChatMessage(seq.incrementAndGet(), thread.id, clientRef, author, body, files, store.clock.now().truncatedTo(ChronoUnit.MILLIS))
                .also { list += it }
        }
        persons[thread.id to author.org.id] = author
        // The author has read what they answer.
        mark(thread.id, author).readSeq = message.seq
        val payload = StubJson.encodeToJsonElement(messageDto(message, call)).jsonObject
        for (member in members(thread)) {
            server.publish(member.id, "message.new", payload)
            server.publish(member.id, "thread.updated", threadJson(thread, member, call))
        }
        return message
    }

    /** Marks [thread] read by [user] up to [lastMessageId] (the newest without one); never moves the mark back. */
    fun read(call: ApplicationCall, thread: ChatThread, user: User, lastMessageId: String?): ThreadDto {
        val list = messagesOf(thread.id)
        val upTo = if (lastMessageId == null) list.lastOrNull()?.seq ?: 0L
        else list.firstOrNull { it.id == lastMessageId }?.seq ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        val mark = mark(thread.id, user)
        synchronized(mark) { mark.readSeq = maxOf(mark.readSeq, upTo) }
        val dto = threadDto(thread, user, call)
        server.publish(user.id, "thread.read", buildJsonObject { put("threadId", thread.id); put("unreadCount", dto.unreadCount) })
        server.publish(user.id, "thread.updated", threadJson(thread, user, call))
        return dto
    }

    fun threadDto(thread: ChatThread, user: User, call: ApplicationCall): ThreadDto {
        val mark = mark(thread.id, user)
        val last = messagesOf(thread.id).lastOrNull()
        val other = thread.orgIds.first { it != user.org.id }
        val counterpart = if (other == SUPPORT_PARTY) null else ThreadCounterpartDto(
            id = other,
            name = store.orgs[other]?.name,
            person = persons[thread.id to other]?.let { ThreadPersonDto(null, it.firstName, it.lastName, it.position, it.avatarUrl(call)) },
        )
        return ThreadDto(
            id = thread.id,
            kind = if (other == SUPPORT_PARTY) "support" else "direct",
            folder = mark.folder,
            isFavorite = mark.favorite,
            isMuted = mark.muted,
            unreadCount = unread(thread, user),
            lastMessage = last?.let {
                ThreadLastMessageDto(it.kind, it.body, it.author.displayName, it.createdAt.toString(), it.files.isNotEmpty(), it.author.org.id == user.org.id)
            },
            lastMessageAt = last?.createdAt?.toString(),
            counterpart = counterpart,
        )
    }

    fun threadJson(thread: ChatThread, user: User, call: ApplicationCall): JsonObject =
        StubJson.encodeToJsonElement(threadDto(thread, user, call)).jsonObject

    fun messageDto(m: ChatMessage, call: ApplicationCall) = ChatMessageDto(
        id = m.id,
        clientRef = m.clientRef,
        threadId = m.threadId,
        kind = m.kind,
        body = m.body,
        authorUserId = m.author.id,
        authorOrgId = m.author.org.id,
        authorName = m.author.displayName,
        authorPosition = m.author.position,
        authorCompanyName = m.author.org.name,
        authorAvatarUrl = m.author.avatarUrl(call),
        createdAt = m.createdAt.toString(),
        attachments = m.files.map {
            ChatAttachmentDto(it.id, it.title, if (it.mime.startsWith("image/")) "image" else "file", it.mime, it.sizeBytes, "${call.origin}/files/${it.path}")
        },
    )

    /** The threads of [user] that have a message (a support thread even without one), newest first. */
    fun list(user: User, folder: String?, favorites: Boolean): List<ChatThread> =
        threads.values
            .filter { user.org.id in it.orgIds && (SUPPORT_PARTY in it.orgIds || messagesOf(it.id).isNotEmpty()) }
            .filter { t -> mark(t.id, user).let { if (favorites) it.favorite else folder == null || it.folder == folder } }
            .sortedByDescending { messagesOf(it.id).lastOrNull()?.seq ?: 0L }
}

private val ChatMessage.kind get() = if (files.isEmpty()) "text" else "file"
private val User.displayName get() = listOfNotNull(firstName, lastName).joinToString(" ").ifBlank { email }
private fun User.avatarUrl(call: ApplicationCall) = avatarPath?.let { "${call.origin}/files/$it" }

fun Route.chatsRoutes(server: StubServer) {
    val store = server.store
    val chats = server.chats
    get("/chats/threads") {
        val user = call.user(store)
        val query = call.request.queryParameters
        call.respond(chats.list(user, query["folder"], query["favorites"] == "true").map { chats.threadDto(it, user, call) })
    }
    post("/chats/support") {
        val user = call.user(store)
        call.respond(chats.threadDto(chats.support(user), user, call))
    }
    get("/chats/unread-count") {
        val user = call.user(store)
        call.respond(UnreadCountDto(chats.list(user, null, false).sumOf { chats.unread(it, user) }))
    }
    get("/chats/threads/{id}") {
        val user = call.user(store)
        call.respond(chats.threadDto(chats.thread(call.parameters["id"]!!, user), user, call))
    }
    patch("/chats/threads/{id}") {
        val user = call.user(store)
        val thread = chats.thread(call.parameters["id"]!!, user)
        val body = call.receive<UpdateThreadRequest>()
        if (body.folder != null && body.folder !in setOf("inbox", "broadcast")) throw invalid()
        val mark = chats.mark(thread.id, user)
        body.folder?.let { mark.folder = it }
        body.isFavorite?.let { mark.favorite = it }
        body.isMuted?.let { mark.muted = it }
        server.publish(user.id, "thread.updated", chats.threadJson(thread, user, call))
        call.respond(chats.threadDto(thread, user, call))
    }
    get("/chats/threads/{id}/messages") {
        val user = call.user(store)
        val thread = chats.thread(call.parameters["id"]!!, user)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val before = call.request.queryParameters["before"]
        val all = chats.messagesOf(thread.id)
        val older = if (before == null) all.toList() else all.takeWhile { it.id != before }
        call.respond(older.takeLast(limit).asReversed().map { chats.messageDto(it, call) })
    }
    post("/chats/threads/{id}/messages") {
        val user = call.user(store)
        val thread = chats.thread(call.parameters["id"]!!, user)
        val body = call.receive<SendMessageBody>()
        if (body.body.isBlank()) throw invalid()
        val clientRef = body.clientRef ?: call.request.headers[CLIENT_REF_HEADER]
        call.respond(chats.messageDto(chats.post(call, thread, user, body.body.trim(), clientRef, emptyList()), call))
    }
    post("/chats/threads/{id}/files") {
        val user = call.user(store)
        val thread = chats.thread(call.parameters["id"]!!, user)
        val fields = mutableMapOf<String, String>()
        var file: ChatFile? = null
        call.receiveMultipart().forEachPart { part ->
            when {
                part is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
                part is PartData.FileItem && part.name == "file" -> {
                    val bytes = part.provider().toByteArray()
                    val id = UUID.randomUUID().toString()
                    val title = part.originalFileName?.takeIf { it.isNotBlank() } ?: "file"
                    val mime = (part.contentType ?: ContentType.Application.OctetStream).toString()
                    val path = "chat/${thread.id}/$id/${title.replace(Regex("[^\\p{L}\\p{N}._-]"), "_")}"
                    if (bytes.isNotEmpty()) {
                        store.files[path] = StoredFile(bytes, mime)
                        file = ChatFile(id, title, mime, bytes.size.toLong(), path)
                    }
                }
            }
            part.dispose()
        }
        val upload = file ?: throw invalid()
        val clientRef = fields["clientRef"] ?: call.request.headers[CLIENT_REF_HEADER]
        call.respond(chats.messageDto(chats.post(call, thread, user, fields["body"].orEmpty().trim(), clientRef, listOf(upload)), call))
    }
    post("/chats/threads/{id}/read") {
        val user = call.user(store)
        val thread = chats.thread(call.parameters["id"]!!, user)
        call.respond(ReadChatResult(thread = chats.read(call, thread, user, call.receive<ReadChatRequest>().lastMessageId)))
    }
}
