/*
 * Drives one chat thread screen through a single ChatUiState flow: open() resets that state,
 * starts a refresh and a realtime collector, and each later change (server pages, realtime
 * messages, sends, mute toggles) replaces the state with a copy. Message rows are built only by
 * buildMessages, which sorts DTOs oldest-first for grouping and day separators and returns rows
 * newest-first; rawById maps rows back to DTOs so any change rebuilds the whole list. Outgoing
 * messages first appear as pending entries under a random local key that is sent as the client
 * reference, and either the send result or the server's echo removes them. Presence and read
 * receipts go out only while the screen is visible, and most async results are dropped once a
 * different thread has been opened.
 */
package com.garderel.shared.chat

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.data.MessagesRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.data.dto.ChatMessageDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.mp.KoinPlatform

/**
 * Chat thread screen state: open/refresh/pagination, realtime updates, sending
 * and attachments. Dependencies come from the constructor; the no-arg
 * constructor resolves them from Koin's root scope.
 *
 * i18n: the rendered rows and [ChatLabels] hold already-localized text, so they
 * are built from `resources` and rebuilt on a language switch via
 * [LocalizedViewModel] (`onLanguageChange`).
 */
class ChatViewModel internal constructor(
    private val messages: MessagesRepository,
    private val realtime: RealtimeClient,
    private val auth: AuthRepository,
) : LocalizedViewModel() {
    constructor() : this(
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
    )

    /**
     * Resolved from Koin with either constructor, unlike the three repositories, so the internal
     * constructor still needs a ResourceProvider registered in Koin.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    override val screenName = "chat"

    /**
     * Read from the auth user at each call, so they follow sign-in changes, and they are null
     * while no user is loaded; isMine compares organization ids, acknowledge compares user ids.
     */
    private fun myOrgId() = auth.user.value?.organization?.id
    private fun myUserId() = auth.user.value?.id

    /**
     * The initial labels are built here during construction, so resources, declared above, must
     * stay initialized before this line.
     */
    private val _viewState = MutableStateFlow(ChatUiState(labels = buildLabels()))
    val viewState: StateFlow<ChatUiState> = _viewState.asStateFlow()

    /**
     * The open thread; async callbacks compare their captured id against it to discard results
     * that arrive after another thread was opened. oldestServerCursor is the id of the oldest
     * server message and is passed as the paging cursor, and while it is null loadMore does
     * nothing.
     */
    private var threadId: String? = null
    private var oldestServerCursor: String? = null
    /**
     * Incremented by each refresh; a refresh applies its result only if no newer refresh has
     * started in the meantime.
     */
    private var refreshVersion = 0
    /**
     * Random per-instance id passed with every viewChat call, so presence updates from this view
     * model are told apart from other owners.
     */
    private val viewOwner = Uuid.random().toString()
    private var isVisible = false
    private var realtimeJob: Job? = null
    /**
     * Attachment bytes per pending local key, kept so retry can resend them; entries are removed
     * on successful delivery or when the server echo is acknowledged.
     */
    private val pendingAttachments = mutableMapOf<String, SelectedAttachment>()

    /** The DTO behind each mapped row, so rows can be rebuilt from it. */
    private val rawById = mutableMapOf<String, ChatMessageDto>()
    private val rawCreatedAt = mutableMapOf<String, String>()

    init {
        trackScreen()
        onLanguageChange {
            val state = _viewState.value
            // Rows are newest-first, so they are reversed, mapped back to DTOs and rebuilt, which
            // redoes time, day-separator and system texts in the new language; Loading or Failed
            // content is kept unchanged.
            val content = state.content.dataOrNull?.let { rows ->
                Content.Ready(buildMessages(ascToDto(descToAsc(rows))))
            } ?: state.content
            _viewState.value = state.copy(content = content, labels = buildLabels())
        }
    }

    fun open(threadId: String, title: String, subtitle: String?, logoUrl: String?, isSupport: Boolean) {
        // Reopening the same thread keeps its state and collector; for a new thread presence is
        // cleared first, so the previous thread is not reported as viewed while the new one loads.
        if (this.threadId == threadId) return
        realtime.viewChat(viewOwner, null)
        this.threadId = threadId; oldestServerCursor = null; pendingAttachments.clear()
        _viewState.value = _viewState.value.copy(
            content = Content.Loading, pending = emptyList(), peer = ChatPeer(title, subtitle, logoUrl, isSupport), hasMore = true,
            muting = false, loadingMore = false, uploadProgress = null,
        )
        // The refresh runs in its own coroutine so open() returns immediately with the Loading
        // state already set.
        viewModelScope.coroutineScope.launch { refresh() }

        // Realtime: append new messages of this thread, reload on revoked access
        // and follow mute changes (gated on the thread id captured at open time).
        realtimeJob?.cancel()
        // Any earlier collector was cancelled above, so only one collector is ever attached;
        // inside it `threadId` is the open() parameter, not the field.
        realtimeJob = viewModelScope.coroutineScope.launch {
            realtime.events.collect { event ->
                when (event) {
                    is RealtimeEvent.MessageNew -> {
                        val msg = event.message
                        // Messages for other threads are ignored, so a realtime message is only
                        // added to the thread this collector was started for.
                        if (msg.threadId != threadId) return@collect
                        appendNewest(msg)
                        // Read acknowledgement happens only in the foreground; a markRead failure
                        // is swallowed so it cannot stop the collector.
                        if (isVisible) {
                            updatePresence()
                            runCatching { messages.markRead(threadId, msg.id) }
                        }
                    }
                    is RealtimeEvent.ThreadAccessRevoked ->
                        if (event.threadId == threadId) {
                            // Setting Loading makes updatePresence send a null thread, and hasMore
                            // = false blocks loadMore until the refresh below rebuilds the
                            // content.
                            _viewState.value = _viewState.value.copy(content = Content.Loading, pending = emptyList(), hasMore = false)
                            updatePresence()
                            refresh()
                        }
                    is RealtimeEvent.ThreadUpdated ->
                        if (event.thread.id == threadId) {
                            _viewState.value = _viewState.value.copy(isMuted = event.thread.isMuted)
                        }
                    is RealtimeEvent.Connected -> if (isVisible) refresh()
                    else -> {}
                }
            }
        }
    }

    /** The chat screen reports foreground/background; drives the presence channel
     *  and pauses read acknowledgements. Opening purely as background state
     *  changes no server-visible read state. */
    fun setVisible(visible: Boolean) {
        if (isVisible == visible) return
        isVisible = visible
        if (!visible) {
            realtime.viewChat(viewOwner, null)
            return
        }
        // While still Loading, the refresh already in flight calls updatePresence on success, so
        // nothing is sent here.
        if (_viewState.value.content !is Content.Loading) {
            updatePresence()
            viewModelScope.coroutineScope.launch { refresh() }
        }
    }

    private fun updatePresence() {
        // The thread id is sent only when visible and Ready, e.g. visible but Failed sends null,
        // which clears presence.
        realtime.viewChat(viewOwner, threadId.takeIf {
            isVisible && _viewState.value.content is Content.Ready
        })
    }

    override fun onCleared() {
        realtime.viewChat(viewOwner, null)
        super.onCleared()
    }

    fun reportUploadError(tooLarge: Boolean) {
        _viewState.value = _viewState.value.copy(
            attachmentError = UiError(resources.string(if (tooLarge) AppString.UploadFileTooLarge else AppString.UploadPreparationFailed)),
        )
    }

    fun dismissAttachmentError() {
        _viewState.value = _viewState.value.copy(attachmentError = null)
    }

    /** Notification mute for the open thread. The result is applied only while
     *  the same thread is still open. */
    fun toggleMuted() {
        val id = threadId ?: return
        val state = _viewState.value
        // A toggle already in progress or a support thread makes this a no-op.
        if (state.muting || state.peer?.isSupport == true) return
        _viewState.value = _viewState.value.copy(muting = true, muteError = null)
        viewModelScope.coroutineScope.launch {
            // The requested value is the inverse of the state at tap time; return@launch ends the
            // coroutine without touching the state of a thread opened since.
            runCatching { messages.updateThread(id, isMuted = !state.isMuted) }
                .onSuccess { updated ->
                    if (threadId != id) return@launch
                    _viewState.value = _viewState.value.copy(isMuted = updated.isMuted, muting = false)
                }
                .onFailure { error ->
                    if (threadId != id) return@launch
                    _viewState.value = _viewState.value.copy(muting = false, muteError = error.errorFrom())
                }
        }
    }

    fun dismissMuteError() {
        _viewState.value = _viewState.value.copy(muteError = null)
    }

    private suspend fun refresh() {
        // Capturing id and version lets the result be checked against both the open thread and
        // newer refreshes.
        val id = threadId ?: return; val version = ++refreshVersion
        // Ids shown before the fetch are recorded, so only rows added while the request ran
        // (realtime arrivals) are merged back; older local rows are replaced by the server list.
        val shownIds = _viewState.value.messages.map { it.id }.toSet()
        runCatching {
            val thread = messages.thread(id)
            // The mute flag is applied as soon as the thread loads, checked only against the open
            // thread, not against refreshVersion.
            if (threadId == id) _viewState.value = _viewState.value.copy(isMuted = thread.isMuted)
            messages.messages(id)
        }.fold(
            onSuccess = { serverDesc ->
                if (threadId != id || version != refreshVersion) return@fold
                val pendingAsc = ascToDto(descToAsc(_viewState.value.messages)).filterNot { it.id in shownIds }
                val ascFull: List<ChatMessageDto> = (serverDesc + pendingAsc).distinctBy { it.id }
                oldestServerCursor = serverDesc.lastOrNull()?.id; acknowledge(serverDesc)
                _viewState.value = _viewState.value.copy(content = Content.Ready(buildMessages(ascFull)), hasMore = serverDesc.size >= ChatViewModel.PAGE)
                updatePresence()
                if (isVisible) {
                    // The newest message is picked by createdAt, then id as tie-breaker, and
                    // marked read only in the foreground; failures are ignored.
                    ascFull.maxWithOrNull(compareBy<ChatMessageDto> { it.createdAt }.thenBy { it.id })
                        ?.let { runCatching { messages.markRead(id, it.id) } }
                }
            },
            onFailure = { error ->
                if (_viewState.value.content !is Content.Ready) {
                    _viewState.value = _viewState.value.copy(content = Content.Failed(error.errorFrom()))
                }
            },
        )
    }

    // ── Infinite scroll ──────────────────────────────────────────────────────
    fun loadMore() {
        val id = threadId ?: return
        val s = _viewState.value
        // Concurrent loads and exhausted history are both ignored; loadingMore stays true until
        // this request finishes.
        if (s.loadingMore || !s.hasMore) return
        val before = oldestServerCursor ?: return
        _viewState.value = _viewState.value.copy(loadingMore = true)
        viewModelScope.coroutineScope.launch {
            runCatching { messages.messages(id, before) }
                .onSuccess { olderDesc ->
                    if (threadId != id) return@launch
                    // An empty page keeps the previous cursor, and hasMore then becomes false
                    // because 0 < PAGE.
                    oldestServerCursor = olderDesc.lastOrNull()?.id ?: oldestServerCursor
                    val st = _viewState.value
                    val currentAsc = ascToDto(descToAsc(st.content.dataOrNull ?: emptyList()))
                    // Older messages are merged with the current rows and re-sorted in
                    // buildMessages, so grouping and separators across the boundary are
                    // recomputed.
                    _viewState.value = st.copy(content = Content.Ready(buildMessages(olderDesc + currentAsc)), loadingMore = false, hasMore = olderDesc.size >= ChatViewModel.PAGE)
                }
                .onFailure { _viewState.value = _viewState.value.copy(loadingMore = false) }
        }
    }

    // ── Sending ──────────────────────────────────────────────────────────────
    fun send(body: String) {
        val id = threadId ?: return
        val attachment = _viewState.value.attachment
        val text = body.trim()
        // Whitespace-only text without an attachment sends nothing; with an attachment the trimmed
        // text may be empty.
        if (attachment == null && text.isEmpty()) return
        analytics.action("message_sent")
        // The random local key is also sent as clientRef, which lets acknowledge match the server
        // echo to this placeholder.
        val pending = PendingChatMessage(localKey = Uuid.random().toString(), body = text, attachmentName = attachment?.fileName, isImageAttachment = attachment?.isImage == true, failed = false)
        if (attachment != null) pendingAttachments[pending.localKey] = attachment
        val state = _viewState.value
        // The composer attachment is cleared at once and the placeholder appended before the
        // network call starts.
        _viewState.value = state.copy(pending = state.pending + pending, attachment = null)
        deliver(id, pending, attachment)
    }

    fun retry(localKey: String) {
        val id = threadId ?: return
        // Only an existing pending entry can be retried; its attachment comes from
        // pendingAttachments and is null for text-only messages.
        val pending = _viewState.value.pending.firstOrNull { it.localKey == localKey } ?: return
        val st = _viewState.value
        _viewState.value = st.copy(pending = st.pending.map { if (it.localKey == localKey) it.copy(failed = false) else it })
        deliver(id, pending.copy(failed = false), pendingAttachments[localKey])
    }

    private fun deliver(id: String, pending: PendingChatMessage, attachment: SelectedAttachment?) {
        viewModelScope.coroutineScope.launch {
            val result = runCatching {
                if (attachment != null) {
                    // Progress starts at 0 and is updated by onProgress only while the same thread
                    // is open.
                    _viewState.value = _viewState.value.copy(uploadProgress = 0f)
                    messages.attachFile(
                        id, attachment.bytes, attachment.fileName, attachment.mime,
                        body = pending.body.takeIf { it.isNotBlank() }, clientRef = pending.localKey,
                        onProgress = { progress -> if (threadId == id) _viewState.value = _viewState.value.copy(uploadProgress = progress) },
                    )
                } else messages.send(id, pending.body, pending.localKey)
            }
            // The stored attachment is dropped even if the thread changed; the placeholder is
            // swapped for the sent message only on the same thread.
            result.onSuccess { sent ->
                pendingAttachments.remove(pending.localKey)
                if (threadId == id) {
                    val st = _viewState.value
                    _viewState.value = st.copy(pending = st.pending.filterNot { p -> p.localKey == pending.localKey }, uploadProgress = null)
                    appendNewest(sent)
                }
            }.onFailure {
                // The placeholder may already be gone because acknowledge handled the server echo
                // first; then a late failure is not shown.
                if (threadId == id && _viewState.value.pending.any { it.localKey == pending.localKey }) {
                    val st = _viewState.value
                    _viewState.value = st.copy(pending = st.pending.map { if (it.localKey == pending.localKey) it.copy(failed = true) else it }, uploadProgress = null)
                }
            }
        }
    }

    fun setAttachment(fileName: String, mime: String, sizeBytes: Long, isImage: Boolean, bytes: ByteArray) {
        // The size label is formatted once at selection, and picking a file clears any earlier
        // attachment error.
        _viewState.value = _viewState.value.copy(attachment = SelectedAttachment(fileName, mime, ChatFormat.fileSize(sizeBytes), isImage, bytes), attachmentError = null)
    }

    fun clearAttachment() {
        _viewState.value = _viewState.value.copy(attachment = null)
    }

    fun openAttachment(url: String?, title: String, ext: String, isImage: Boolean) {
        if (url == null) return
        // A blank title becomes "file" and the extension is appended unless already present,
        // ignoring case: "Invoice" with "pdf" gives "Invoice.pdf", while "scan.PDF" with "pdf"
        // stays as is.
        val safeName = title.ifBlank { "file" }.let { name ->
            if (ext.isNotBlank() && !name.endsWith(".$ext", true)) "$name.$ext" else name
        }
        _viewState.value = _viewState.value.copy(pendingOpen = PendingFileOpen(url, safeName, null, isImage))
    }

    fun consumeOpen() {
        _viewState.value = _viewState.value.copy(pendingOpen = null)
    }

    // ── Mapping ──────────────────────────────────────────────────────────────
    private fun appendNewest(dto: ChatMessageDto) {
        // Acknowledging comes before the content check, so the echo of an own message clears its
        // placeholder even while rows are not Ready.
        acknowledge(listOf(dto))
        val state = _viewState.value
        // Without Ready rows (Loading or Failed) the message is not added; the next refresh brings
        // it in.
        val rows = state.content.dataOrNull ?: return
        // A message already shown, e.g. both from the send result and its realtime echo, is added
        // only once.
        if (rows.any { it.id == dto.id }) return
        val ascFull: List<ChatMessageDto> = ascToDto(descToAsc(rows)) + dto
        _viewState.value = state.copy(content = Content.Ready(buildMessages(ascFull)))
    }

    /** Confirmed server facts clear the pending placeholders they own. */
    private fun acknowledge(dtos: List<ChatMessageDto>) {
        // Only own messages with a client reference can own a placeholder; refs are matched
        // against pending local keys.
        val me = myUserId()
        val refs = dtos
            .filter { it.authorUserId == me }
            .mapNotNull { it.clientRef }
            .toSet()
        if (refs.isEmpty()) return
        // Upload progress is reset only when one of the acknowledged messages had an attachment,
        // so a text echo does not hide a running upload.
        val hadUpload = refs.any { it in pendingAttachments }
        refs.forEach { pendingAttachments.remove(it) }
        val state = _viewState.value
        _viewState.value = state.copy(
            pending = state.pending.filterNot { it.localKey in refs },
            uploadProgress = if (hadUpload) null else state.uploadProgress,
        )
    }

    /**
     * asReversed returns a reversed view, not a copy; ascToDto then maps each row back to its
     * stored DTO, dropping rows with none.
     */
    private fun descToAsc(desc: List<ChatMessageItem>) = desc.asReversed()
    /** View rows back to their source DTOs (oldest first) for a rebuild. */
    private fun ascToDto(asc: List<ChatMessageItem>) = asc.mapNotNull { rawById[it.id] }

    private fun buildMessages(ascDto: List<ChatMessageDto>): List<ChatMessageItem> {
        // Every DTO is stored before deduplication, so rows built below can always be mapped back
        // to a DTO.
        ascDto.forEach { rawCreatedAt[it.id] = it.createdAt; rawById[it.id] = it }
        // Oldest-first for day grouping; the result is returned newest-first.
        val ordered = ascDto.distinctBy { it.id }.sortedWith(compareBy<ChatMessageDto> { it.createdAt }.thenBy { it.id })
        val base = messages.baseUrl
        // The app language, not the device locale, formats times and full dates.
        val appLang = resources.language.value.code
        return ordered.mapIndexed { i, dto ->
            val prev = ordered.getOrNull(i - 1)
            val next = ordered.getOrNull(i + 1)
            // Unknown kind strings fall back to Text.
            val kind = when (dto.kind) { "system" -> ChatMessageKind.System; "file" -> ChatMessageKind.File; else -> ChatMessageKind.Text }
            val mine = isMine(dto)
            val dayKey = ChatFormat.dayKey(dto.createdAt)
            // Neighbours form a series when neither is a system message, sameChatAuthor matches
            // and the day is the same: for A, A, A, B on one day the first A is first, the third A
            // last, and B both first and last.
            val sameAsPrev = prev != null && kind != ChatMessageKind.System && prev.kind != "system" && sameChatAuthor(prev, dto) && ChatFormat.dayKey(prev.createdAt) == dayKey
            val sameAsNext = next != null && kind != ChatMessageKind.System && next.kind != "system" && sameChatAuthor(next, dto) && ChatFormat.dayKey(next.createdAt) == dayKey
            ChatMessageItem(
                id = dto.id,
                kind = kind,
                body = dto.body,
                mine = mine,
                authorName = dto.authorName?.takeIf { it.isNotBlank() },
                authorAvatarUrl = absoluteUrl(base, dto.authorAvatarUrl),
                authorCompanyName = dto.authorCompanyName,
                authorCompanyLogoUrl = absoluteUrl(base, dto.authorCompanyLogoUrl),
                timeLabel = ChatFormat.time(dto.createdAt, appLang),
                dayKey = dayKey,
                attachments = dto.attachments.map {
                    // An attachment is an image by kind "image" or a mime starting with "image/";
                    // ext takes at most four uppercase chars after the last dot, "report.pdf"
                    // gives "PDF" and no dot gives "".
                    ChatAttachmentItem(
                        id = it.id, title = it.title, url = absoluteUrl(base, it.url),
                        isImage = it.kind == "image" || it.mime?.startsWith("image/") == true,
                        sizeLabel = it.sizeBytes?.let { s -> ChatFormat.fileSize(s) },
                        ext = it.title.substringAfterLast('.', "").uppercase().take(4),
                    )
                },
                systemText = if (kind == ChatMessageKind.System) dto.body.takeIf { it.isNotBlank() } ?: resources.string(
                    if (dto.authorOrgId == myOrgId() && dto.authorUserId == myUserId()) AppString.ChatSystemAssignedByYou else AppString.ChatSystemAssigned,
                    dto.authorName ?: "",
                ) else null,
                isLastInSeries = next == null || !sameAsNext,
                isFirstInSeries = prev == null || !sameAsPrev,
                daySeparatorLabel = if (prev?.let { ChatFormat.dayKey(it.createdAt) } != dayKey) dayLabel(dto.createdAt, appLang) else null,
            )
        }.asReversed()
    }

    /**
     * Ownership is by organization: any message from the user's organization counts as mine,
     * except support and system messages, and a null organization never does.
     */
    private fun isMine(dto: ChatMessageDto) =
        !dto.isSupport && dto.kind != "system" && dto.authorOrgId != null && dto.authorOrgId == myOrgId()

    /**
     * 0 and 1 days ago get the localized today and yesterday texts; any other value gets the full
     * date in the given locale.
     */
    private fun dayLabel(iso: String, locale: String): String = when (ChatFormat.daysAgo(iso)) {
        0 -> resources.string(AppString.ChatToday)
        1 -> resources.string(AppString.ChatYesterday)
        else -> ChatFormat.fullDate(iso, locale)
    }

    /** Localized labels for the screen; rebuilt on a language switch. */
    private fun buildLabels() = ChatLabels(
        inputHint = resources.string(AppString.ChatInputHint),
        emptyThread = resources.string(AppString.ChatEmptyThread),
        sendFailed = resources.string(AppString.ChatSendFailed),
        attachCamera = resources.string(AppString.MaterialsTakePhoto),
        attachGallery = resources.string(AppString.ChatAttachGallery),
        attachFile = resources.string(AppString.ChatAttachFile),
        today = resources.string(AppString.ChatToday),
        yesterday = resources.string(AppString.ChatYesterday),
        dismiss = resources.string(AppString.ActionClose),
        muteNotifications = resources.string(AppString.ChatMuteNotifications),
        unmuteNotifications = resources.string(AppString.ChatUnmuteNotifications),
        notificationsMuted = resources.string(AppString.ChatNotificationsMuted),
    )

    /**
     * Page size used for hasMore: a page with at least this many messages is treated as full.
     */
    private companion object { const val PAGE = 50 }
}
