/*
 * Keeps a persistent queue of offline operations, each stored as JSON with a "kind" field naming
 * its subtype, plus local copies of contacts and meeting recordings. enqueue writes a row and
 * recomputes the size StateFlow; pending, pendingFor and nextReady read rows back through
 * toQueued, which overlays the current contactId column onto the payload and deletes rows it
 * cannot decode. remap switches a local contact id to the server id for queued rows and the
 * contact row in one transaction. Meeting methods default ownerId to the user id read at call
 * time; when it is null they do nothing or return empty.
 */
package com.garderel.data.offline

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOne
import com.garderel.data.Logger
import com.garderel.data.TokenStorage
import com.garderel.data.db.LocalMeeting
import com.garderel.data.db.PendingOp
import com.garderel.data.db.GarderelDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.IOException

/** Офлайн-очередь операций и локальный кэш контактов и записей встреч. БД открывается лениво. */
class OfflineQueue(
    factory: DatabaseFactory,
    private val attachments: AttachmentStore,
    private val logger: Logger,
    private val newId: () -> String,
    // userId для фильтра локальных встреч берём свежим на каждый вызов.
    private val tokens: TokenStorage,
) {
    /**
     * Lazy, but the refreshSize call in init reads q, so the driver and database are in practice
     * created while the object is constructed.
     */
    private val driver by lazy { factory.createDriver() }
    private val db by lazy { GarderelDb(driver) }
    private val q get() = db.offlineQueueQueries
    /**
     * ignoreUnknownKeys lets stored payloads carrying extra fields still decode, and
     * encodeDefaults writes every field so toQueued has a complete object to overlay.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        classDiscriminator = "kind"
    }

    // size начинается с нуля и пересчитывается в init и после каждой записи.
    private val _size = MutableStateFlow(0)
    val size: StateFlow<Int> = _size.asStateFlow()

    /**
     * Any failure while opening or counting is swallowed by refreshSize, so a broken database
     * leaves size at 0 instead of failing construction.
     */
    init {
        refreshSize()
    }

    /** Реактивное число операций в очереди. Любой сбой запроса превращаем в 0. */
    fun sizeFlow(): Flow<Long> = try {
        // catch covers errors while collecting, and the outer try covers errors while building the
        // query. Either case yields a single 0. mapToOne re-runs the count on Dispatchers.Default
        // whenever the table changes.
        q.countOps().asFlow().mapToOne(Dispatchers.Default).catch { emit(0L) }
    } catch (_: Throwable) {
        flowOf(0L)
    }

    /**
     * id is the row key and clientRef is a separate value, generated fresh unless the caller
     * passes one.
     */
    fun enqueue(op: OfflineOp, clientRef: String = newId()): String {
        val id = newId()
        val now = Clock.System.now().epochSeconds
        // After this step at most one queued "contact.note" row exists for this contactId column
        // value. Deletion matches on the stored column, which remap may already have rewritten.
        if (op is OfflineOp.Note) removeNotesFor(op.contactId) // предыдущие заметки по контакту заменяем новой
        q.enqueue(
            id, op.kind(), op.contactId,
            json.encodeToString(OfflineOp.serializer(), op),
            clientRef, now,
        )
        // The count is recomputed after each insert or delete. markFailed does not call this
        // because it leaves the row count unchanged.
        refreshSize()
        logger.d(TAG) { "В очередь: ${op.kind()} для ${op.contactId}" }
        return id
    }

    /**
     * Reading can delete rows: any row toQueued fails to decode is removed from the table here.
     */
    fun pending(): List<QueuedOp> = q.allOps().executeAsList().mapNotNull(::toQueued)

    fun pendingFor(contactId: String): List<QueuedOp> =
        q.opsForContact(contactId).executeAsList().mapNotNull(::toQueued)

    /** Ближайшая операция, готовая к выполнению на момент nowSeconds. null — таких нет. */
    fun nextReady(nowSeconds: Long): QueuedOp? =
        q.nextReady(nowSeconds).executeAsOneOrNull()?.let(::toQueued)

    fun remove(id: String) { q.deleteOp(id); refreshSize() }

    /**
     * The generated query takes the next-attempt time and error first and the row id last.
     */
    fun markFailed(id: String, nextAttemptAtSeconds: Long, error: String?) =
        q.markFailed(nextAttemptAtSeconds, error, id)

    fun remap(localId: String, serverId: String) {
        // Both updates share one transaction, so queued operations and the local contact row never
        // disagree about which id is current.
        db.transaction {
            q.remapContact(serverId, localId)
            q.linkLocalContact(serverId, localId)
        }
    }

    /**
     * The server id starts as null and is filled in later by remap through linkLocalContact.
     */
    fun putLocalContact(id: String, exhibitionId: String?, payloadJson: String) =
        q.putLocalContact(id, null, exhibitionId, payloadJson, Clock.System.now().epochSeconds)

    fun localContacts(): List<LocalContactRow> =
        q.localContacts().executeAsList().map { LocalContactRow(it.id, it.serverId, it.exhibitionId, it.payload) }

    fun localContact(id: String): LocalContactRow? =
        q.localContactById(id).executeAsOneOrNull()?.let { LocalContactRow(it.id, it.serverId, it.exhibitionId, it.payload) }

    fun deleteLocalContact(id: String) = q.deleteLocalContact(id)

    // --- Локальные встречи (аудио на телефоне) ---

    fun putLocalMeeting(
        id: String, contactId: String, audioPath: String, startedAtSeconds: Long, ownerId: String,
    ) = q.putLocalMeeting(id, contactId, audioPath, startedAtSeconds, 0.0, "recording", 0.0, null, 0L, null, null, ownerId)

    /**
     * The default is evaluated on every call, so a user change takes effect immediately. No
     * signed-in user means no rows.
     */
    fun localMeetings(contactId: String, ownerId: String? = tokens.userId.value): List<LocalMeeting> =
        if (ownerId == null) emptyList() else q.localMeetingsForContact(contactId, ownerId).executeAsList()

    fun localMeeting(id: String, ownerId: String? = tokens.userId.value): LocalMeeting? =
        if (ownerId == null) null else q.localMeetingById(id, ownerId).executeAsOneOrNull()

    /** Незавершённые записи текущего пользователя. */
    fun unfinishedMeetings(ownerId: String? = tokens.userId.value): List<LocalMeeting> =
        if (ownerId == null) emptyList() else q.unfinishedMeetings(ownerId).executeAsList()

    fun updateMeetingStage(
        id: String,
        stage: String,
        progress: Float,
        error: String?,
        ownerId: String? = tokens.userId.value,
    ) {
        // With no owner the update is skipped silently, so callers get no signal that nothing was
        // written.
        if (ownerId == null) return
        q.updateMeetingStage(stage, progress.toDouble(), error, id, ownerId)
    }

    /** Сохраняет распознанный текст и выставляет прогресс этапа в 1. */
    fun updateMeetingTranscript(
        id: String,
        transcript: String,
        doneChunks: Int,
        stage: String,
        ownerId: String? = tokens.userId.value,
    ) {
        if (ownerId == null) return
        // Progress is fixed at 1.0 whatever stage is passed.
        q.updateMeetingTranscript(transcript, doneChunks.toLong(), stage, 1.0, id, ownerId)
    }

    fun updateMeetingDuration(
        id: String,
        seconds: Double,
        stage: String,
        ownerId: String? = tokens.userId.value,
    ) {
        if (ownerId == null) return
        q.updateMeetingDuration(seconds, stage, id, ownerId)
    }

    fun updateMeetingAudioPath(
        id: String,
        path: String,
        ownerId: String? = tokens.userId.value,
    ) {
        if (ownerId == null) return
        q.updateMeetingAudioPath(path, id, ownerId)
    }

    fun markMeetingSent(
        id: String,
        serverId: String,
        ownerId: String? = tokens.userId.value,
    ) {
        if (ownerId == null) return
        q.markMeetingSent(serverId, id, ownerId)
    }

    fun deleteLocalMeeting(
        id: String,
        ownerId: String? = tokens.userId.value,
    ) {
        if (ownerId == null) return
        q.deleteLocalMeeting(id, ownerId)
    }

    /** Локальная запись для воспроизведения встречи. */
    fun recordingFor(
        meetingId: String,
        ownerId: String? = tokens.userId.value,
    ): LocalMeeting? =
        if (ownerId == null) null
        else q.meetingForPlayback(ownerId, meetingId).executeAsOneOrNull()

    /**
     * Привязывает запись без владельца к текущему пользователю, только если он и есть автор.
     */
    fun bindVerifiedLegacyMeeting(serverId: String, authorUserId: String?) {
        // Both ids must be known and equal. A null authorUserId can never match, because current
        // is non-null by this point.
        val current = tokens.userId.value ?: return
        if (current != authorUserId) return
        q.bindLegacyMeetingOwner(current, serverId)
    }

    /** Закрыть драйвер БД. */
    @Throws(IOException::class)
    fun close() {
        // If nothing has touched the database yet, reading driver here creates it just to close
        // it.
        driver.close()
    }

    /** Очищает очередь, локальные контакты и встречи текущего пользователя; файлы вложений удаляет. */
    fun clear() {
        // Attachment files are deleted before the rows, using pending(), which also drops
        // undecodable rows. A row that fails to decode keeps its file.
        pending()
            .mapNotNull { it.op as? OfflineOp.UploadAttachment }
            .forEach { attachments.delete(it.path) }
        db.transaction {
            q.clearAll()
            q.clearLocalContacts()
            // Only the current user's meetings are removed. With no user, every meeting row
            // survives.
            tokens.userId.value?.let(q::clearLocalMeetings)
        }
        refreshSize()
    }

    private fun removeNotesFor(contactId: String) {
        // The filter compares against the literal returned by kind() for OfflineOp.Note, so both
        // strings must change together.
        q.opsForContact(contactId).executeAsList()
            .filter { it.kind == "contact.note" }
            .forEach { q.deleteOp(it.id) }
    }

    private fun refreshSize() {
        _size.value = runCatching { q.countOps().executeAsOne().toInt() }.getOrDefault(0)
    }

    private fun toQueued(op: PendingOp): QueuedOp? = try {
        QueuedOp(
            op.id,
            // The contactId column is remapped to the server's id once the contact exists; the payload keeps the local one.
            json.decodeFromJsonElement(OfflineOp.serializer(), JsonObject(json.parseToJsonElement(op.payload).jsonObject + ("contactId" to JsonPrimitive(op.contactId)))),
            op.clientRef,
            op.createdAt,
            op.attempts.toInt(),
            op.lastError,
        )
    } catch (t: Throwable) {
        // Битая/неизвестная запись не должна вечно стоять в очереди: выбрасываем.
        logger.w(TAG, t) { "Не разобрали операцию ${op.id} — выбрасываем" }
        // The row is deleted without calling refreshSize, so size can stay above the real count
        // until the next write.
        q.deleteOp(op.id)
        null
    }

    private companion object {
        const val TAG = "OfflineQueue"
    }
}

/**
 * These strings are written to the kind column and matched by removeNotesFor. The when must stay
 * exhaustive as OfflineOp subtypes are added.
 */
fun OfflineOp.kind(): String = when (this) {
    is OfflineOp.CreateContact -> "contact.create"
    is OfflineOp.Confirm -> "contact.confirm"
    is OfflineOp.Decline -> "contact.decline"
    is OfflineOp.Note -> "contact.note"
    is OfflineOp.UploadAttachment -> "contact.attachUpload"
    is OfflineOp.AttachCatalog -> "contact.attachCatalog"
}
