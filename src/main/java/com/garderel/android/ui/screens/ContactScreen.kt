/*
 * Shows one contact's card in Compose, driven entirely by a ContactViewModel: the screen starts
 * the view model for the given id, collects its view state and wave flows, and swaps the whole
 * card for a recording screen while a meeting records. The body is split into blocks for the
 * company header, status actions, the private note and lead status, meetings, and material groups.
 * Every block reads the same ContactUiState snapshot and sends user actions back to the same view
 * model. Only small UI toggles (decline dialog, catalog list, expanded text, show all) are kept in
 * remembered local state. Picked files and photos are read on the IO dispatcher, then handed on as
 * bytes, display name and MIME type.
 */
package com.garderel.android.ui.screens

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelConfirmDialog
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.GarderelSectionHeader
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.components.MeetingAudioControls
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.ContactLabels
import com.garderel.shared.contacts.ContactMaterialGroup
import com.garderel.shared.contacts.ContactStatus
import com.garderel.shared.contacts.ContactUiState
import com.garderel.shared.contacts.ContactViewModel
import com.garderel.shared.contacts.LeadStatus
import com.garderel.shared.contacts.MeetingCard
import com.garderel.shared.contacts.MeetingPhase
import com.garderel.shared.home.OpenedChat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Contact card: company, person, exhibition, status with confirm/decline, the private note and
 * lead status, meetings, files and materials. While a meeting records, the recording screen
 * takes the whole card.
 */
@Composable
fun ContactScreen(
    contactId: String,
    onClose: () -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenChat: (OpenedChat) -> Unit,
    vm: ContactViewModel = viewModel(),
) {
    // Keyed on contactId, so start runs once per id and runs again if the screen is recomposed
    // with a different contact.
    LaunchedEffect(contactId) { vm.start(contactId) }
    val state by vm.viewState.collectAsStateWithLifecycle()
    // The wave flow is collected apart from the view state and is only passed on to the recording
    // screen.
    val wave by vm.wave.collectAsStateWithLifecycle()
    // An opened chat is handed on once, then cleared in the view model.
    LaunchedEffect(state.openedChat) {
        // Keyed on the chat value itself, so each new non-null chat triggers one hand-off, and the
        // null that follows the consume call does nothing.
        state.openedChat?.let { onOpenChat(it); vm.consumeOpenedChat() }
    }
    val labels = state.labels
    val contact = state.contact
    // Recording only takes over when a contact is loaded; with recording set but no contact yet,
    // the normal loader branch below is shown instead.
    if (state.meetingRecording && contact != null) {
        MeetingRecordingScreen(
            labels = labels,
            companyName = contact.companyName,
            seconds = state.meetingRecordingSeconds,
            wave = wave,
            interrupted = state.meetingInterrupted,
            canContinue = !state.meetingWindowExpired,
            windowExpired = state.meetingWindowExpired,
            onStop = vm::stopMeeting,
            onCancel = vm::cancelMeeting,
            onContinue = vm::continueMeeting,
            onFinishInterrupted = vm::finishInterruptedMeeting,
            busy = state.meetingActionInProgress,
            error = if (state.meetingError) labels.meetingMicUnavailable else null,
        )
        // Returning here means the back handler, the scaffold and the delete-audio dialog are not
        // composed at all while recording.
        return
    }
    BackHandler(onBack = onClose)
    // The title stays empty until the contact arrives.
    GarderelScaffold(title = contact?.companyName.orEmpty(), onBack = onClose) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order matters: a loaded contact is shown even if an error is also set, the error
            // view appears only without a contact, and the loader covers the remaining case.
            when {
                contact != null -> ContactBody(state, contact, vm, onOpenCompany)
                state.error != null -> ErrorState(state.error!!, labels.cardRetry, ContactScreenRetry(vm))
                else -> GarderelLoader(Modifier.align(Alignment.Center))
            }
        }
    }
    // The pending id lives in view-model state, which is why deleteAudio and dismissDeleteAudio
    // are passed without arguments.
    if (state.confirmAudioDeletionId != null) {
        GarderelConfirmDialog(
            title = labels.audio.deleteAudio,
            message = labels.audio.deleteBody,
            confirmLabel = labels.audio.deleteAudio,
            dismissLabel = labels.noteCancel,
            onConfirm = vm::deleteAudio,
            onDismiss = vm::dismissDeleteAudio,
            destructive = true,
        )
    }
}

/**
 * Lays out the loaded card as one scrolling column and owns the two content pickers, the decline
 * confirmation and the attachable-catalog list. Status, chat and upload buttons are enabled or
 * disabled from busy flags in the state, so repeated taps are ignored while an action runs.
 */
@Composable
private fun ContactBody(
    state: ContactUiState,
    contact: Contact,
    vm: ContactViewModel,
    onOpenCompany: (String) -> Unit,
) {
    val labels = state.labels
    val c = LocalGarderelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are local to this composable, so they reset whenever the body leaves composition,
    // for example while a recording takes over the screen.
    var declining by remember { mutableStateOf(false) }
    var attaching by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled and nothing happens. Otherwise the file is read
    // off the main thread, any exception or null result is reported as a non-size upload error,
    // and a readable file is sent with its bytes, name and MIME type, falling back to
    // application/octet-stream when the resolver gives no type.
    val upload: (Uri?, (ByteArray, String, String) -> Unit) -> Unit = { uri, send ->
        if (uri != null) scope.launch {
            val picked = withContext(Dispatchers.IO) { runCatching { readPicked(context.contentResolver, uri) }.getOrNull() }
            if (picked == null) vm.reportUploadError(tooLarge = false)
            else send(picked.first, picked.second, context.contentResolver.getType(uri) ?: "application/octet-stream")
        }
    }
    // The two launchers differ only in the callback they pass to upload; the MIME filter is chosen
    // at launch time below.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        upload(it, ContactBodyFilePickerUpload(vm))
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        upload(it, ContactBodyPhotoPickerUpload(vm))
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingS),
    ) {
        // The dismissible error bar is placed first so it shows above everything else.
        state.actionError?.let { OperationErrorBar(it, labels.audio.close, vm::dismissError) }
        // Only one hint shows: a partial contact wins over the general offline hint.
        if (contact.isPartial) Text(labels.offlinePartialHint, style = GarderelType.caption, color = c.text_secondary)
        else if (state.offline) Text(labels.offlineActionHint, style = GarderelType.caption, color = c.text_secondary)
        // Company, person and exhibition.
        GarderelCard(padding = true) {
            // The header row is clickable only when the contact has a company id.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = contact.companyId != null) { contact.companyId?.let(onOpenCompany) },
                horizontalArrangement = Arrangement.spacedBy(spacingS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GarderelRemoteImage(contact.companyLogoUrl, Modifier.size(56.dp).clip(RoundedCornerShape(radiusL)))
                Column(Modifier.weight(1f)) {
                    Text(contact.companyName, style = GarderelType.titleSmall, color = c.text_primary)
                    contact.companyCity?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
                    if (contact.isPersonal) Text(labels.guestContactBadge, style = GarderelType.captionStrong, color = c.primary)
                }
            }
            // Person details are skipped for personal contacts; nulls are dropped before joining,
            // so a name without a position prints just the name with no separator.
            contact.person?.takeIf { !contact.isPersonal }?.let { p ->
                Text(listOfNotNull(p.displayName, p.position).joinToString(" · "), style = GarderelType.body, color = c.text_primary)
                p.email?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
            }
            // The exhibition object takes precedence; the plain exhibition name is used only when
            // that object is null, since Text returns Unit and stops the elvis fallback.
            contact.exhibition?.let { e ->
                Text(listOfNotNull(e.name, e.city).joinToString(" · "), style = GarderelType.caption, color = c.text_secondary)
            } ?: contact.exhibitionName?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
            // The raw scanned label is formatted through the view model before display.
            contact.scannedAtLabel?.let { Text(vm.exchangedLabel(it), style = GarderelType.caption, color = c.text_secondary) }
        }
        // Status, confirm or decline.
        val status = when {
            // Declined contacts read as declined; pending ones read as pending when this user can
            // confirm and as waiting otherwise; every other status shows no line.
            contact.status == ContactStatus.DECLINED -> labels.statusDeclined
            contact.status == ContactStatus.PENDING && state.canConfirm -> labels.statusPending
            contact.status == ContactStatus.PENDING -> labels.statusWaiting
            else -> null
        }
        status?.let { Text(it, style = GarderelType.bodyStrong, color = c.text_primary) }
        // Both buttons are disabled while a resolve is running; decline only opens the
        // confirmation dialog, and the actual decline call happens in that dialog.
        if (state.canConfirm) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacingXs)) {
                GarderelPrimaryButton(
                    text = labels.confirm, onClick = ContactBodyConfirm(vm), enabled = !state.resolving,
                    loading = state.resolving, size = GarderelButtonSize.Medium, modifier = Modifier.weight(1f),
                )
                GarderelOutlinedButton(
                    text = labels.decline, onClick = { declining = true }, enabled = !state.resolving,
                    size = GarderelButtonSize.Medium, modifier = Modifier.weight(1f),
                )
            }
        }
        // The chat button needs a company id; the opened chat comes back through state and is
        // handed on by the effect in ContactScreen.
        if (contact.companyId != null) {
            GarderelOutlinedButton(
                text = labels.openChat, onClick = ContactScreenOpenChat(vm), enabled = !state.openingChat,
                size = GarderelButtonSize.Medium, fullWidth = true,
            )
        }
        PrivateBlock(state, vm)
        MeetingsBlock(state, vm)
        // Files and materials.
        GarderelSectionHeader(labels.materialsTitle)
        // An empty list still shows the materials header followed by the empty hint.
        if (state.contactMaterials.isEmpty()) Text(labels.filesEmpty, style = GarderelType.caption, color = c.text_secondary)
        state.contactMaterials.forEach { MaterialGroup(it, state, labels, vm) }
        Text(labels.attachTitle, style = GarderelType.bodyStrong, color = c.text_primary)
        Text(labels.attachHint, style = GarderelType.caption, color = c.text_secondary)
        GarderelFlowRow(horizontalSpacing = spacingXs, verticalSpacing = spacingXs) {
            // The catalog is reloaded each time the list opens and not when it closes.
            GarderelOutlinedButton(labels.attachCatalog, { attaching = !attaching; if (attaching) vm.loadAttachables() }, size = GarderelButtonSize.Small)
            // Both upload buttons are disabled while an upload is running, so a second pick cannot
            // start alongside the first.
            GarderelOutlinedButton(labels.provideFile, { filePicker.launch("*/*") }, enabled = !state.uploading, size = GarderelButtonSize.Small)
            GarderelOutlinedButton(labels.shareGallery, { photoPicker.launch("image/*") }, enabled = !state.uploading, size = GarderelButtonSize.Small)
        }
        if (state.uploading) Text(labels.uploadingFile, style = GarderelType.caption, color = c.text_secondary)
        // Already attached items get a check prefix and cannot be clicked; every item is also
        // disabled while any material action is in progress.
        if (attaching) {
            if (state.loadingAttachables) GarderelLoader()
            state.attachables.forEach { m ->
                Text(
                    (if (m.alreadyAttached) "✓ " else "") + m.title,
                    style = GarderelType.body,
                    color = if (m.alreadyAttached) c.text_secondary else c.text_primary,
                    modifier = Modifier.fillMaxWidth()
                        .clickable(enabled = !m.alreadyAttached && state.materialActionId == null) { vm.attach(m.id) }
                        .padding(vertical = spacingXs),
                )
            }
        }
    }
    // The flag is cleared before decline is called, so the dialog closes even if the call fails.
    if (declining) {
        GarderelConfirmDialog(
            title = labels.declineTitle,
            message = labels.declineBody,
            confirmLabel = labels.decline,
            dismissLabel = labels.noteCancel,
            onConfirm = { declining = false; vm.decline() },
            onDismiss = { declining = false },
            destructive = true,
        )
    }
}

/** The private note with its save button, and the lead status chips. */
@Composable
private fun PrivateBlock(state: ContactUiState, vm: ContactViewModel) {
    // Reads the note, its save state and the lead status from the same state object and forwards
    // edits and taps to the view model.
    val labels = state.labels
    val c = LocalGarderelColors.current
    GarderelSectionHeader(labels.privateTitle)
    Text(labels.privateHint, style = GarderelType.caption, color = c.text_secondary)
    // The field is fully controlled: it shows whatever note value the state holds, so typing only
    // appears once the view model updates it.
    GarderelTextField(
        value = state.note.value,
        onValueChange = PrivateBlockNoteChange(vm),
        placeholder = labels.noteHint,
        singleLine = false,
        error = state.noteEditor.error,
        modifier = Modifier.fillMaxWidth(),
    )
    if (state.offline) Text(labels.offlineEditHint, style = GarderelType.caption, color = c.text_secondary)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacingS)) {
        GarderelPrimaryButton(
            text = labels.noteSave, onClick = PrivateBlockSaveNote(vm), enabled = state.canSaveNote,
            loading = state.savingNote, size = GarderelButtonSize.Small,
        )
        // The saved notice appears only after at least one save has finished, and it is hidden
        // again during a later save.
        if (state.noteSaveVersion > 0 && !state.savingNote) {
            Text(state.noteSaveNotice, style = GarderelType.caption, color = c.success)
        }
    }
    Text(labels.leadTitle, style = GarderelType.bodyStrong, color = c.text_primary)
    // The setter is created once per composition and shared by every chip.
    val setLead = PrivateBlockSetLeadStatus(vm)
    GarderelFlowRow(horizontalSpacing = spacingXs, verticalSpacing = spacingXs) {
        // Statuses and labels are paired by position; if the label list is shorter, zip drops the
        // extra statuses, so a list of four labels for five entries shows four chips.
        LeadStatus.entries.zip(labels.leadStatuses).forEach { (status, label) ->
            val active = state.leadStatus == status
            // The chip matching the current lead status is drawn in the primary colour and
            // semibold; tapping any chip, including the active one, sends its status.
            Text(
                label,
                style = GarderelType.caption,
                color = if (active) c.primary else c.text_secondary,
                fontWeight = if (active) FontWeight.SemiBold else null,
                modifier = Modifier.clip(RoundedCornerShape(radiusFull)).clickable { setLead(status) }
                    .padding(horizontal = spacingS, vertical = spacingXs),
            )
        }
    }
}

/** Meeting recording start, the speech-model banner and the meeting cards. */
@Composable
private fun MeetingsBlock(state: ContactUiState, vm: ContactViewModel) {
    // Shows the start button or the expired notice, the speech-model download state, and one card
    // per meeting with its details, retry and audio controls.
    val labels = state.labels
    val c = LocalGarderelColors.current
    GarderelSectionHeader(labels.meetingsTitle)
    // The microphone is asked for before a recording starts; the recorder only checks the grant.
    val context = LocalContext.current
    // The result callback ignores the granted flag, so startMeeting is called after the dialog
    // whether access was granted or denied.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.startMeeting() }
    // When starting is not allowed, the expired notice appears only if the window has expired;
    // otherwise nothing is shown here.
    if (state.canStartMeeting) {
        GarderelPrimaryButton(
            text = labels.meetingStart, enabled = !state.meetingActionInProgress,
            onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) vm.startMeeting()
                else askMic.launch(Manifest.permission.RECORD_AUDIO)
            },
            size = GarderelButtonSize.Medium, fullWidth = true,
        )
    } else if (state.meetingWindowExpired) {
        Text(labels.meetingWindowExpired, style = GarderelType.caption, color = c.text_secondary)
    }
    if (state.meetingTooShort) Text(labels.meetingTooShort, style = GarderelType.caption, color = c.text_secondary)
    // Progress text replaces the download button during a download; with a model size of zero
    // neither is shown.
    if (state.downloadingModel) {
        Text(state.modelProgressLabel, style = GarderelType.caption, color = c.text_secondary)
    } else if (state.modelBytes > 0) {
        GarderelOutlinedButton(state.modelLabel, ContactBodyDownloadSpeechModel(vm), size = GarderelButtonSize.Small)
    }
    if (state.meetings.isEmpty()) Text(labels.meetingsEmpty, style = GarderelType.caption, color = c.text_secondary)
    val toggle = ContactBodyToggleAudio(vm)
    val requestDelete = ContactBodyRequestDeleteAudio(vm)
    state.meetings.forEach { meeting ->
        GarderelCard(padding = true) {
            // Blank date or duration parts are dropped, so a meeting with only a date prints just
            // the date.
            Text(listOf(meeting.date, meeting.duration).filter { it.isNotBlank() }.joinToString(" · "), style = GarderelType.bodyStrong, color = c.text_primary)
            Text(listOfNotNull(meeting.stage, meeting.eta).joinToString(" · "), style = GarderelType.caption, color = c.text_secondary)
            meeting.summaryPreview?.takeIf { it.isNotBlank() }?.let { Text(it, style = GarderelType.body, color = c.text_primary) }
            MeetingCardDetails(meeting, labels)
            // Retry appears only for failed meetings that allow it, and every retry button is
            // disabled while any meeting's retry runs.
            if (meeting.phase == MeetingPhase.FAILED && meeting.canRetry) {
                GarderelOutlinedButton(
                    labels.retrySummary, { vm.retrySummary(meeting.id) }, enabled = state.retryingMeetingId == null,
                    size = GarderelButtonSize.Small,
                )
            }
            // The spinner shows only on the card whose audio is being prepared; play does nothing
            // and delete is passed as null when the meeting has no audio id.
            MeetingAudioControls(
                meeting = meeting,
                state = state.audioPlayback,
                labels = labels.audio,
                loading = meeting.audioId != null && state.preparingAudioId == meeting.audioId,
                onPlay = { meeting.audioId?.let(toggle) },
                onSeek = ContactBodySeekAudio(vm),
                onDelete = meeting.audioId?.let { id -> { requestDelete(id) } },
            )
        }
    }
}

/** The full summary and transcript of a ready meeting, each behind its own toggle. */
@Composable
private fun MeetingCardDetails(meeting: MeetingCard, labels: ContactLabels) {
    // Both toggles are remembered per meeting id, so they start collapsed again when the card
    // shows a different meeting.
    val c = LocalGarderelColors.current
    var summary by remember(meeting.id) { mutableStateOf(false) }
    var transcript by remember(meeting.id) { mutableStateOf(false) }
    // The link text switches between the read prompt and the title; the notice below is shown only
    // with the expanded summary.
    meeting.summary?.let {
        Text(if (summary) labels.summaryTitle else labels.readSummary, style = GarderelType.captionStrong, color = c.primary, modifier = Modifier.clickable { summary = !summary })
        if (summary) {
            Text(it, style = GarderelType.body, color = c.text_primary)
            Text(labels.onlyYouNotice, style = GarderelType.caption, color = c.text_secondary)
        }
    }
    // Each section is shown only when its text exists; a meeting with neither adds nothing here.
    meeting.transcript?.let {
        Text(if (transcript) labels.hideTranscript else labels.showTranscript, style = GarderelType.captionStrong, color = c.primary, modifier = Modifier.clickable { transcript = !transcript })
        if (transcript) Text(it, style = GarderelType.body, color = c.text_primary)
    }
}

/** One group of files or materials: up to three rows, the rest behind "show all". */
@Composable
private fun MaterialGroup(group: ContactMaterialGroup, state: ContactUiState, labels: ContactLabels, vm: ContactViewModel) {
    // Lists one group's rows with optional open, remove and hide actions and a show-all toggle,
    // all using shared busy state from the view model.
    val c = LocalGarderelColors.current
    // Expansion is remembered per group slot, so each group keeps its own show-all setting.
    var all by remember(group.slot) { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Text(group.title, style = GarderelType.bodyStrong, color = c.text_primary)
    group.subtitle?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
    (if (all) group.rows else group.rows.take(GROUP_PREVIEW)).forEach { row ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacingXs)) {
            // Rows without a URL are not clickable; openFile is given an empty callback here.
            Column(Modifier.weight(1f).clickable(enabled = row.url != null) { openFile(context, scope, row.url, row.kind, row.title) {} }) {
                Text(row.title, style = GarderelType.body, color = if (row.locked) c.text_secondary else c.text_primary)
                row.sub.takeIf { it.isNotBlank() }?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
            }
            // One pending material action disables remove and hide on every row of every group.
            val busy = state.materialActionId != null
            // Removal is offered only for the user's own rows that carry an attachment id.
            if (row.mine && row.attachmentId != null) {
                Text(labels.removeAttachment, style = GarderelType.captionStrong, color = c.primary,
                    modifier = Modifier.clickable(enabled = !busy) { vm.removeAttachment(row.attachmentId!!) }.padding(spacingXs))
            }
            // The link flips the hidden flag: hidden rows offer restore, visible ones offer hide.
            row.materialId?.let { id ->
                Text(if (row.hidden) labels.restoreMaterial else labels.hideMaterial, style = GarderelType.captionStrong, color = c.primary,
                    modifier = Modifier.clickable(enabled = !busy) { vm.setMaterialHidden(id, !row.hidden) }.padding(spacingXs))
            }
        }
    }
    // The toggle appears only above the preview size; with five rows, three show until it is
    // tapped.
    if (group.rows.size > GROUP_PREVIEW) {
        Text(if (all) labels.showLess else labels.showAll, style = GarderelType.captionStrong, color = c.primary, modifier = Modifier.clickable { all = !all })
    }
}

/** Bytes and display name of a picked file, or null when the provider gives no stream. */
private suspend fun readPicked(resolver: ContentResolver, uri: Uri): Pair<ByteArray, String>? {
    // A null byte result ends the read with null, which upload reports as an error; a missing
    // display name falls back to "file".
    val bytes = ReadPickedBytes(resolver, uri)() ?: return null
    return bytes to (uploadDisplayName(resolver, uri) ?: "file")
}

/**
 * Number of rows shown per material group before show all is needed.
 */
private const val GROUP_PREVIEW = 3
