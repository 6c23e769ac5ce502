package com.garderel.data.offline

import com.garderel.data.ApiException
import com.garderel.data.GarderelApi
import com.garderel.data.Logger
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.isNetworkFailure
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * The contact actions made offline: they wait in [OfflineQueue] (shown over the contact through
 * [toPending]) and go to the server, in queue order and with their client reference, whenever the
 * network is back. A network failure ends the round; a refusal (4xx) drops the op; any other
 * failure puts it off for a while.
 */
class OfflineSync(
    private val queue: OfflineQueue,
    private val api: GarderelApi,
    private val attachments: AttachmentStore,
    network: NetworkState,
    private val logger: Logger,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    init {
        scope.launch { network.quality.collect { if (it != NetworkQuality.OFFLINE) drain() } }
    }

    fun enqueue(op: OfflineOp, clientRef: String? = null): String =
        if (clientRef == null) queue.enqueue(op) else queue.enqueue(op, clientRef)

    /** Keeps the file's bytes until the upload is replayed; false when they can't be stored. */
    fun enqueueUpload(contactId: String, bytes: ByteArray, fileName: String, mimeType: String): Boolean {
        val path = attachments.put(UUID.randomUUID().toString(), fileName, bytes) ?: return false
        queue.enqueue(OfflineOp.UploadAttachment(contactId, path, fileName, mimeType))
        return true
    }

    fun pendingFor(contactId: String): ContactPending = queue.pendingFor(contactId).toPending()

    /** The contacts that have actions waiting. */
    fun queuedContactIds(): Set<String> = queue.pending().map { it.op.contactId }.toSet()

    suspend fun drain() = mutex.withLock {
        while (true) {
            val now = Clock.System.now().epochSeconds
            val next = queue.nextReady(now) ?: break
            try {
                replay(next)
                queue.remove(next.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isNetworkFailure(e)) break
                val status = (e as? ApiException)?.status ?: 0
                logger.w(TAG, e) { "Replay of ${next.op.kind()} failed" }
                if (status in 400..499) queue.remove(next.id)
                else queue.markFailed(next.id, now + (RETRY_SECONDS shl next.attempts.coerceAtMost(6)), e.message)
            }
        }
    }

    private suspend fun replay(queued: QueuedOp) {
        when (val op = queued.op) {
            is OfflineOp.CreateContact ->
                api.createContact(op.token, op.exhibitionId, queued.clientRef).contact?.let { queue.remap(op.contactId, it.id) }
            is OfflineOp.Confirm -> api.confirmContact(op.contactId)
            is OfflineOp.Decline -> api.declineContact(op.contactId)
            is OfflineOp.Note -> api.updateContactNote(op.contactId, op.note, op.leadStatus)
            is OfflineOp.AttachCatalog -> api.addContactAttachments(op.contactId, op.materialIds, queued.clientRef)
            is OfflineOp.UploadAttachment -> {
                // Bytes that are gone can't be sent; the op is dropped with them.
                val bytes = attachments.read(op.path) ?: return
                api.uploadContactAttachment(op.contactId, bytes, op.fileName, op.mimeType)
                attachments.delete(op.path)
            }
        }
    }

    private companion object {
        const val TAG = "OfflineSync"
        const val RETRY_SECONDS = 30L
    }
}
