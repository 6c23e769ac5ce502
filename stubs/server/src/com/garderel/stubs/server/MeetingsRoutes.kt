// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): meetings recorded on contacts and the
// on-device speech model's files. A recording start opens the recording window of a meeting (idempotent by the client
// reference); a meeting is created with the transcript the app made on the device (idempotent by the client
// reference) and summarised from that text: its sentences counted and the first ones kept. While [MeetingsState.
// summarizerDown] is set, new summaries fail, and a retry of a failed meeting summarises it again. The speech-model
// manifest names stand-in model files generated here (seeded pseudo-random bytes, no model), served gzipped under
// /files/stt/ with their real sizes and SHA-256.
package com.garderel.stubs.server

import com.garderel.data.CLIENT_REF_HEADER
import com.garderel.data.dto.CreateMeetingRequest
import com.garderel.data.dto.MeetingDto
import com.garderel.data.dto.MeetingRecordingDto
import com.garderel.data.dto.StartMeetingRecordingRequest
import com.garderel.data.dto.SttFileDto
import com.garderel.data.dto.SttManifestDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubMeeting(
    val id: String, val contactId: String, val orgId: String, val authorId: String, val startedAt: String?,
    val durationSeconds: Int, val transcript: String, val createdAt: Instant,
) {
    @Volatile var status = "processing"
    @Volatile var summary: String? = null
    @Volatile var error: String? = null

    fun dto() = MeetingDto(
        id = id, contactId = contactId, createdByUserId = authorId, startedAt = startedAt, durationSeconds = durationSeconds,
        status = status, transcript = transcript, summary = summary, errorMessage = error, createdAt = createdAt.toString(),
    )
}

class MeetingsState(private val server: StubServer) {
    private val store = server.store
    val meetings = ConcurrentHashMap<String, StubMeeting>()
    /** Recording starts by "contact|clientRef": the start time a repeated start (a resumed recording) gets again. */
    private val recordings = ConcurrentHashMap<String, Instant>()
    /** Meetings created, by "user|clientRef": a repeated create gets the same meeting. */
    private val created = ConcurrentHashMap<String, String>()
    /** While set, summaries fail (the summariser is down); a retry afterwards summarises again. */
    @Volatile var summarizerDown = false
    /** The speech-model version the manifest offers; its files are generated on first use. */
    @Volatile var modelVersion = "stub-rnnt-1"

    fun startRecording(user: User, contactId: String, clientRef: String): MeetingRecordingDto {
        val contact = server.contacts.get(user, contactId)
        if (contact.status != "active") throw ApiError(HttpStatusCode.Forbidden, "MEETING_ACCESS_REQUIRED")
        val startedAt = recordings.getOrPut("$contactId|$clientRef") { store.clock.now() }
        if (startedAt + RECORDING_WINDOW <= store.clock.now()) throw ApiError(HttpStatusCode.Gone, "MEETING_RECORDING_EXPIRED")
        return MeetingRecordingDto(clientRef, startedAt.toString(), (startedAt + RECORDING_WINDOW).toString())
    }

    @Synchronized
    fun create(user: User, contactId: String, body: CreateMeetingRequest, headerRef: String?): StubMeeting {
        val contact = server.contacts.get(user, contactId)
        val ref = (body.clientRef ?: headerRef)?.let { "${user.id}|$it" }
        ref?.let(created::get)?.let(meetings::get)?.let { return it }
        if (contact.status != "active") throw ApiError(HttpStatusCode.Forbidden, "MEETING_ACCESS_REQUIRED")
        if (body.transcript.isBlank()) throw invalid()
        val meeting = StubMeeting(
            UUID.randomUUID().toString(), contactId, user.org.id, user.id, body.startedAt, body.durationSeconds,
            body.transcript.trim(), store.clock.now(),
        )
        meetings[meeting.id] = meeting
        ref?.let { created[it] = meeting.id }
        summarize(meeting, user)
        return meeting
    }

    fun list(user: User, contactId: String): List<StubMeeting> {
        server.contacts.get(user, contactId)
        return meetings.values.filter { it.contactId == contactId && it.orgId == user.org.id }.sortedByDescending { it.createdAt }
    }

    fun retry(user: User, id: String): StubMeeting {
        val meeting = meetings[id]?.takeIf { it.orgId == user.org.id } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        if (meeting.authorId != user.id) throw ApiError(HttpStatusCode.Forbidden, "MEETING_ACCESS_REQUIRED")
        if (meeting.status == "failed") summarize(meeting, user)
        return meeting
    }

    /** Summarises [meeting] from its transcript text and tells its author how it went (the event names the contact). */
    private fun summarize(meeting: StubMeeting, author: User) {
        if (summarizerDown) {
            meeting.status = "failed"
            meeting.error = "SUMMARY_FAILED"
        } else {
            val sentences = meeting.transcript.split(Regex("(?<=[.!?\\]])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
            val words = meeting.transcript.split(Regex("\\s+")).count { it.isNotBlank() }
            meeting.summary = "# Summary\n" + sentences.take(SUMMARY_SENTENCES).joinToString(" ") +
                "\n${sentences.size} sentences, $words words, ${meeting.durationSeconds} s."
            meeting.status = "ready"
            meeting.error = null
        }
        server.publish(author.id, "meeting.${meeting.status}", buildJsonObject { put("id", meeting.contactId); put("meetingId", meeting.id) })
    }

    /** The manifest of [modelVersion]; its stand-in files are stored under /files/stt/ on first use. */
    @Synchronized
    fun manifest(): SttManifestDto {
        val version = modelVersion
        val files = MODEL_FILES.map { (name, size) ->
            val bytes = Random("$version/$name".hashCode()).nextBytes(size)
            val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
            val path = "stt/$version/$name.gz"
            store.files.getOrPut(path) { StoredFile(packed, "application/gzip") }
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            SttFileDto(name, size.toLong(), packed.size.toLong(), sha, "/files/$path")
        }
        return SttManifestDto(version, files, files.sumOf { it.sizeBytes })
    }

    private companion object {
        val RECORDING_WINDOW: java.time.Duration = java.time.Duration.ofHours(4)
        const val SUMMARY_SENTENCES = 3
        /** The files a transducer model pack holds (SpeechModelProfiles), with the sizes of their stand-ins. */
        val MODEL_FILES = listOf(
            "encoder.int8.onnx" to 48_000, "decoder.int8.onnx" to 12_000, "joiner.int8.onnx" to 8_000,
            "tokens.txt" to 2_000, "silero_vad.onnx" to 4_000,
        )
    }
}

private val meetingsStates = java.util.WeakHashMap<StubServer, MeetingsState>()

/** The meetings and speech-model state of this server. */
val StubServer.meetings: MeetingsState get() = synchronized(meetingsStates) { meetingsStates.getOrPut(this) { MeetingsState(this) } }

fun Route.meetingsRoutes(server: StubServer) {
    val store = server.store
    val state = server.meetings
    post("/contacts/{id}/meetings/recording") {
        val user = call.user(store)
        call.respond(state.startRecording(user, call.parameters["id"]!!, call.receive<StartMeetingRecordingRequest>().clientRef))
    }
    post("/contacts/{id}/meetings") {
        val user = call.user(store)
        val body = call.receive<CreateMeetingRequest>()
        call.respond(state.create(user, call.parameters["id"]!!, body, call.request.headers[CLIENT_REF_HEADER]).dto())
    }
    get("/contacts/{id}/meetings") { call.respond(state.list(call.user(store), call.parameters["id"]!!).map { it.dto() }) }
    post("/meetings/{id}/retry") { call.respond(state.retry(call.user(store), call.parameters["id"]!!).dto()) }
    get("/stt/manifest") {
        call.user(store)
        call.respond(state.manifest())
    }
}
