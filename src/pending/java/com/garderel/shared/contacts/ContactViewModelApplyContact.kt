package com.garderel.shared.contacts

import com.garderel.data.dto.ContactDto

/**
 * Applies one request's result; resolving and uploading are cleared only when this call set them.
 */
private suspend fun ContactViewModel.applyContact(
    requestedContact: String,
    savingNote: Boolean,
    noteAtStart: Long,
    submittedNote: String?,
    resolving: Boolean,
    uploading: Boolean,
    block: suspend () -> ContactDto,
) {
    val result = runCatching { block() }
    // Results for a contact that is no longer shown are dropped.
    result.getOrNull()?.let { dto ->
        if (contactId != requestedContact) return@let
        // Bumping the revision makes loads started before this save skip note sync.
        if (savingNote) noteRevision += 1L
        val state = _viewState.value
        val next = state.applyContact(
            contact = dto,
            // Server notes replace local ones only if no note save ran in between.
            syncNotes = !savingNote &&
                !state.savingNote &&
                noteAtStart == noteRevision,
        )
        _viewState.value = next.copy(
            noteEditor = if (savingNote) {
                state.noteEditor.complete(
                    submittedNote.orEmpty(),
                    dto.note.note.orEmpty(),
                    dto.note.updatedAt,
                )
            } else {
                next.noteEditor
            },
            pendingAction = null,
            resolving = if (resolving) false else state.resolving,
            uploading = if (uploading) false else state.uploading,
        )
    }
    val error = result.exceptionOrNull()
    // A failed request for a contact no longer shown is ignored.
    if (error != null && contactId == requestedContact) {
        if (savingNote) noteRevision += 1L
        val appError = errorFrom(error)
        val state = _viewState.value
        // A failed note save shows in the editor, not as operationError.
        _viewState.value = state.copy(
            noteEditor = if (savingNote) {
                state.noteEditor.failed(appError.message)
            } else {
                state.noteEditor
            },
            pendingAction = null,
            resolving = if (resolving) false else state.resolving,
            uploading = if (uploading) false else state.uploading,
            operationError = if (savingNote) state.operationError else appError,
        )
    }
}
