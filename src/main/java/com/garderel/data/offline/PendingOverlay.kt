/*
 * Folds queued offline ops into a ContactPending overlay and lays that overlay over a cached
 * ContactDto for display, without changing the queue or the server copy. toPending walks the ops
 * once in list order. withPending maps the overlay's flags, note fields and queued files onto a
 * copied contact. kindOf sorts each queued file into a kind for its synthetic file event.
 */
package com.garderel.data.offline

import com.garderel.data.dto.ContactDto
import com.garderel.data.dto.ContactEventDto
import com.garderel.data.dto.ContactEventFileDto
import com.garderel.data.dto.ContactNoteDto

/**
 * Pure projection of queued offline ops onto a contact, shown over the cached server
 * contact so offline edits appear immediately.
 */
fun List<QueuedOp>.toPending(): ContactPending {
    // Each op replaces the overlay with a copy, so later ops override earlier ones for the flags,
    // note and lead status, while files and catalog IDs accumulate; for example, Decline then
    // Confirm ends confirmed=true, declined=false.
    var pending = ContactPending()
    forEach { op ->
        when (val o = op.op) {
            is OfflineOp.CreateContact -> pending = pending.copy(awaitingCreate = true)
            // Confirm and decline replace each other; the latest one wins.
            is OfflineOp.Confirm -> pending = pending.copy(confirmed = true, declined = false)
            is OfflineOp.Decline -> pending = pending.copy(confirmed = false, declined = true)
            is OfflineOp.Note -> pending = pending.copy(
                note = o.note ?: pending.note,
                leadStatus = o.leadStatus ?: pending.leadStatus,
            )
            is OfflineOp.UploadAttachment -> pending = pending.copy(
                files = pending.files + PendingFile(op.id, o.fileName, o.mimeType, op.createdAtSeconds),
            )
            is OfflineOp.AttachCatalog -> pending = pending.copy(
                catalogMaterialIds = pending.catalogMaterialIds + o.materialIds,
            )
        }
    }
    return pending
}

/** Project the overlay onto a (possibly cached) contact for rendering. */
fun ContactDto.withPending(pending: ContactPending, nowIso: String): ContactDto {
    if (pending.isEmpty) return this

    // Confirm takes precedence over decline.
    val newStatus = when {
        pending.confirmed -> "active"
        pending.declined -> "declined"
        else -> status
    }
    // Resolving stays possible only when no confirm or decline is pending; for example,
    // canResolve=true with a queued Decline becomes false.
    val newCanResolve = canResolve && !pending.confirmed && !pending.declined

    val newLeadStatus = pending.leadStatus ?: leadStatus
    // A queued Note carrying only a leadStatus leaves hasNote as the server reported it.
    val newHasNote = hasNote || pending.note != null
    val newNote = ContactNoteDto(
        pending.note ?: note.note,
        pending.leadStatus ?: note.leadStatus,
        note.updatedAt,
    )

    // Queued file attachments render as local file events.
    val pendingFileEvents = pending.files.map { f ->
        ContactEventDto(
            id = "local:${f.opId}",
            type = "file",
            at = nowIso,
            isOurs = true,
            author = ourPerson,
            file = ContactEventFileDto(
                attachmentId = "local:${f.opId}",
                materialId = "local:${f.opId}",
                title = f.fileName,
                kind = kindOf(f.mimeType, f.fileName),
                mime = f.mimeType,
            ),
        )
    }

    // Local file events are appended after the server events and stamped with nowIso, not with the
    // op's atSeconds.
    return copy(
        status = newStatus,
        canResolve = newCanResolve,
        leadStatus = newLeadStatus,
        hasNote = newHasNote,
        note = newNote,
        events = events + pendingFileEvents,
    )
}

/**
 * Checks run top to bottom, so "image/png" named "a.pdf" gives "image", while
 * "application/octet-stream" named "Quote.PDF" gives "pdf".
 */
private fun kindOf(mime: String, fileName: String): String = when {
    mime.startsWith("image/") -> "image"
    mime.startsWith("video/") -> "video"
    mime.startsWith("audio/") -> "audio"
    mime == "application/pdf" || fileName.endsWith(".pdf", ignoreCase = true) -> "pdf"
    else -> "other"
}
