/*
 * Holds the whole screen state for one contact: the Content<Contact> load result plus flags and
 * values for meeting recording, audio playback, model download, materials, the private note
 * editor, lead resolution and chat opening. The properties in the body derive ready-to-read values
 * from noteEditor, content and labels, so the stored fields stay the single source. labels has no
 * default, so every instance must be given one.
 */
package com.garderel.shared.contacts

import com.garderel.shared.core.Content
import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading
import com.garderel.shared.home.OpenedChat

data class ContactUiState(
    val audioPlayback: MeetingAudioUiState = MeetingAudioUiState(),
    val preparingAudioId: String? = null,
    val confirmAudioDeletionId: String? = null,
    val meetingActionInProgress: Boolean = false,
    val meetingWindowExpired: Boolean = false,
    val content: Content<Contact> = Content.Loading,
    val meetings: List<MeetingCard> = emptyList(),
    val meetingTooShort: Boolean = false,
    val retryingMeetingId: String? = null,
    val meetingRecording: Boolean = false,
    val meetingInterrupted: Boolean = false,
    val meetingRecordingSeconds: Int = 0,
    val modelBytes: Long = 0L,
    val modelProgress: Float = 0f,
    val downloadingModel: Boolean = false,
    val modelLabel: String = "",
    val modelProgressLabel: String = "",
    val modelIsUpdate: Boolean = false,
    val meetingError: Boolean = false,
    val contactMaterials: List<ContactMaterialGroup> = emptyList(),
    val noteEditor: PrivateNoteState = PrivateNoteState(),
    val leadStatus: LeadStatus? = null,
    val resolving: Boolean = false,
    val attachables: List<AttachableMaterial> = emptyList(),
    val loadingAttachables: Boolean = false,
    val materialActionId: String? = null,
    val uploading: Boolean = false,
    val openingChat: Boolean = false,
    val offline: Boolean = false,
    val openedChat: OpenedChat? = null,
    val actionError: UiError? = null,
    val labels: ContactLabels,
) {
    /**
     * Combines the editor's text with its changed flag, used as the field's touched state.
     */
    val note: Field get() = Field(value = noteEditor.value, touched = noteEditor.changed)
    val savingNote: Boolean get() = noteEditor.saving
    val noteSaved: Boolean get() = noteEditor.saved
    val noteSaveVersion: Int get() = noteEditor.saveVersion
    /**
     * Picks labels.noteSavedAt when the last save carried new changes, otherwise
     * labels.noteManualSaved.
     */
    val noteSaveNotice: String get() = if (noteEditor.savedWithNewChanges) labels.noteSavedAt else labels.noteManualSaved
    /**
     * All three must hold: a contact is present, the screen is online, and the editor itself
     * allows saving.
     */
    val canSaveNote: Boolean get() = contact != null && !offline && noteEditor.canSave
    /**
     * canSaveNote, canConfirm and canStartMeeting all read this, so each is false while it is
     * null.
     */
    val contact: Contact? get() = content.dataOrNull
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.errorOrNull
    val canConfirm: Boolean get() = contact?.canResolve == true
    /**
     * Even when the contact allows recording, an expired meeting window turns this false.
     */
    val canStartMeeting: Boolean get() = contact?.canRecordMeeting == true && !meetingWindowExpired
}
