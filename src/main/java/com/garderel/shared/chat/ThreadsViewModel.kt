/*
 * Keeps three chat list panes (messages, broadcasts, favourites) in one state flow that the UI
 * observes. `reload` fetches each pane from the repository with its own folder or favourite filter
 * and replaces that pane's list. Realtime events and user actions instead change single threads:
 * every changed thread goes through `patchThread` and `upsert`, which decide again which panes the
 * thread belongs in and sort each pane again. A language change rebuilds the labels and reloads
 * quietly, because titles and time labels are formatted in the current language.
 */
package com.garderel.shared.chat

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.MessagesRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.data.dto.ThreadDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Owns the chat list: one pane per [ChatSegment], each loaded from [MessagesRepository] and kept
 * in sync with realtime events.
 */
class ThreadsViewModel(
    private val messages: MessagesRepository,
    private val realtime: RealtimeClient,
    private val network: NetworkState,
) : LocalizedViewModel() {

    /**
     * Resolves all three dependencies by type from the global Koin container; Koin throws if a
     * definition is not registered.
     */
    constructor() : this(
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
    )

    /**
     * Declared before `_viewState` on purpose: properties initialise in declaration order, and
     * `_viewState`'s initial value calls `buildLabels`, which reads `resources`.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(viewModelScope, ThreadsUiState(labels = buildLabels()))
    val viewState: StateFlow<ThreadsUiState> = _viewState.asStateFlow()

    override val screenName = "chats"

    init {
        trackScreen()
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            // Reloads without a loading state, so the current lists stay visible while time labels
            // and support titles are fetched again in the new language.
            reload(showLoading = false)
        }

        // A reconnect reloads every pane to pick up changes missed while offline.
        observe(realtime.events) { event ->
            when (event) {
                is RealtimeEvent.Connected -> reload(showLoading = false)
                is RealtimeEvent.ThreadAccessRevoked -> {
                    // The revoked thread is filtered out of all three panes at once; a pane that
                    // has no data yet is left as it is.
                    val state = _viewState.value
                    _viewState.value = state.copy(
                        messages = state.messages.removeItem(event),
                        broadcasts = state.broadcasts.removeItem(event),
                        favorites = state.favorites.removeItem(event),
                    )
                }
                // A patch can move the thread between folders, so re-derive every pane.
                is RealtimeEvent.ThreadUpdated -> patchThread(event.thread)
                else -> {}
            }
        }
        // Runs after both listeners are registered, and on first load it puts each pane into
        // `Loading`.
        reload(showLoading = true)
    }

    /**
     * When `dataOrNull` yields null (no list to filter), the receiver is returned unchanged
     * instead of being turned into an empty `Ready` list.
     */
    private fun Content<List<ThreadListItem>>.removeItem(event: RealtimeEvent.ThreadAccessRevoked): Content<List<ThreadListItem>> =
        dataOrNull?.let { Content.Ready(it.filter { item -> item.id != event.threadId }) } ?: this

    fun setSegment(segment: ChatSegment) {
        // Only switches which pane is shown; it never triggers a load, because every pane is
        // loaded by `reload`.
        if (_viewState.value.segment == segment) return
        _viewState.value = _viewState.value.copy(segment = segment)
    }

    fun refresh() = reload(showLoading = false)

    /**
     * Starts three separate coroutines; each writes only its own pane, so results can arrive and
     * land in any order.
     */
    private fun reload(showLoading: Boolean) {
        loadPane(ChatSegment.Messages, folder = "inbox", favorite = false, showLoading = showLoading)
        loadPane(ChatSegment.Broadcasts, folder = "broadcast", favorite = false, showLoading = showLoading)
        loadPane(ChatSegment.Favorites, folder = null, favorite = true, showLoading = showLoading)
    }

    private fun loadPane(segment: ChatSegment, folder: String?, favorite: Boolean, showLoading: Boolean) {
        // The check happens once, when the call is made: an offline pane becomes `Failed` even if
        // it already held a list.
        if (network.quality.value == NetworkQuality.OFFLINE) {
            _viewState.value = _viewState.value.withPane(segment, Content.Failed(networkError()))
            return
        }
        if (showLoading) _viewState.value = _viewState.value.withPane(segment, Content.Loading)
        viewModelScope.coroutineScope.launch {
            runCatching { messages.threads(folder = folder, favorites = favorite) }
                .onSuccess { dtos ->
                    val fresh = dtos.map { it.toItem() }
                    // A successful fetch replaces the whole pane, sorted the same way `upsert`
                    // sorts.
                    _viewState.value = _viewState.value.withPane(segment, Content.Ready(fresh.sortPinned()))
                }
                .onFailure { e ->
                    if (_viewState.value.contentFor(segment) !is Content.Ready) {
                        _viewState.value = _viewState.value.withPane(segment, Content.Failed(e.errorFrom()))
                    }
                }
        }
    }

    private fun ThreadsUiState.withPane(segment: ChatSegment, content: Content<List<ThreadListItem>>): ThreadsUiState =
        when (segment) {
            ChatSegment.Messages -> copy(messages = content)
            ChatSegment.Broadcasts -> copy(broadcasts = content)
            ChatSegment.Favorites -> copy(favorites = content)
        }

    /** Toggles a thread's favourite flag on the server. */
    fun toggleFavorite(id: String) {
        // Reads the flag from the current state and sends its negation; an id that is not in
        // `items` does nothing.
        val thread = _viewState.value.items.firstOrNull { it.id == id } ?: return
        patch(id, favorite = !thread.isFavorite)
    }

    /** Moves a thread into the broadcast folder. */
    fun moveToBroadcast(id: String) = patch(id, folder = "broadcast")

    /**
     * Sends only a folder change; the returned thread then moves between the messages and
     * broadcasts panes through `patchThread`.
     */
    fun moveToInbox(id: String) = patch(id, folder = "inbox")

    /** Toggles a thread's muted flag on the server. */
    fun toggleMuted(id: String) {
        val thread = _viewState.value.items.firstOrNull { it.id == id } ?: return
        patch(id, muted = !thread.isMuted)
    }

    /**
     * The server's returned thread, not a local guess, decides where the thread goes in the panes;
     * a failure only sets `actionError` and leaves the lists as they were.
     */
    private fun patch(id: String, folder: String? = null, favorite: Boolean? = null, muted: Boolean? = null) {
        // Clear any previous action error before the new request.
        _viewState.value = _viewState.value.copy(actionError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { messages.updateThread(id, folder = folder, isFavorite = favorite, isMuted = muted) }
                .onSuccess { updated -> patchThread(updated) }
                .onFailure { e -> _viewState.value = _viewState.value.copy(actionError = e.errorFrom()) }
        }
    }

    /** Hides the action error once the user has read it. */
    fun dismissActionError() {
        _viewState.value = _viewState.value.copy(actionError = null)
    }

    private fun patchThread(dto: ThreadDto) {
        val updated = dto.toItem()
        // Support threads stay visible even before the first message; any other thread without a
        // `lastMessage` drops out of every list until it has had at least one message.
        val hasActivity = dto.kind == "support" || dto.lastMessage != null
        val state = _viewState.value
        // Example: a thread with a last message, in the broadcast folder and marked favourite, is
        // removed from messages and inserted or updated in broadcasts and favourites.
        _viewState.value = state.copy(
            messages = state.messages.upsert(updated, keep = hasActivity && !updated.isBroadcast),
            broadcasts = state.broadcasts.upsert(updated, keep = hasActivity && updated.isBroadcast),
            favorites = state.favorites.upsert(updated, keep = hasActivity && updated.isFavorite),
        )
    }

    /** Adds / repositions [item] in a list, or removes it when it no longer belongs (`keep = false`). */
    private fun Content<List<ThreadListItem>>.upsert(item: ThreadListItem, keep: Boolean): Content<List<ThreadListItem>> {
        // A pane with no data yet stays as it is, so a single thread is never shown as the whole
        // contents of a pane that is still loading.
        val list = dataOrNull ?: return this
        val index = list.indexOfFirst { it.id == item.id }
        val merged = when {
            !keep -> list.filterNot { it.id == item.id }
            // The item is replaced where it stands; the sort below then moves it to its proper
            // place.
            index >= 0 -> list.toMutableList().apply { this[index] = item }
            else -> listOf(item) + list
        }
        return Content.Ready(merged.sortPinned())
    }

    private fun List<ThreadListItem>.sortPinned(): List<ThreadListItem> {
        // Support threads come first in their existing order. The rest are sorted by the
        // `sortTimestamp` string, compared lexicographically from newest to oldest, with ties
        // broken by id; threads with no `lastMessageAt` have an empty key and sink to the end.
        val (support, regular) = partition { it.isSupport }
        return support + regular.sortedWith(
            compareByDescending<ThreadListItem> { it.sortTimestamp }.thenBy { it.id },
        )
    }

    private fun ThreadDto.toItem(): ThreadListItem {
        val base = messages.baseUrl
        val isSupport = kind == "support"
        // The name fields are independent; a blank company falls back to the person rather than
        // masking them. Only the display title falls back to the dash.
        val companyName = counterpart?.name?.takeIf { it.isNotBlank() }
        // Uses `name` when present, otherwise joins first and last name: firstName "Ann" with no
        // lastName gives "Ann", and a blank result becomes null.
        val personName = counterpart?.person?.let { rep ->
            (rep.name ?: listOfNotNull(rep.firstName, rep.lastName).joinToString(" "))
                .takeIf { it.isNotBlank() }
        }
        val name = when {
            // Support threads always take the localised support name, whatever the counterpart
            // contains.
            isSupport -> resources.string(AppString.ChatSupportName)
            else -> companyName ?: personName ?: "—"
        }
        // `hasResponsible` is true whenever the counterpart has a person, even one whose name
        // fields are blank.
        return ThreadListItem(
            id = id,
            isSupport = isSupport,
            title = name,
            personName = if (isSupport) resources.string(AppString.ChatSupportSubtitle) else personName,
            personPosition = if (isSupport) null else counterpart?.person?.position?.takeIf { it.isNotBlank() },
            hasResponsible = !isSupport && counterpart?.person != null,
            logoUrl = absoluteUrl(base, counterpart?.logoUrl),
            personAvatarUrl = absoluteUrl(base, counterpart?.person?.avatarUrl),
            preview = preview(),
            lastMine = lastMessage?.mine == true,
            hasAttachment = lastMessage?.hasAttachments == true || lastMessage?.kind == "file",
            // Formatted against the current language; `onLanguageChange` reloads the list.
            timeLabel = lastMessageAt?.let { ChatFormat.threadTimestamp(it, resources.language.value.code) }.orEmpty(),
            unreadCount = unreadCount,
            isFavorite = isFavorite,
            isMuted = isMuted,
            isBroadcast = folder == "broadcast",
            sortTimestamp = lastMessageAt.orEmpty(),
        )
    }

    /**
     * Returns the trimmed body; a blank body with a file or attachments shows the file label
     * instead, and no last message gives an empty string.
     */
    private fun ThreadDto.preview(): String {
        val message = lastMessage ?: return ""
        val body = message.body.trim()
        return when {
            body.isNotEmpty() -> body
            message.kind == "file" || message.hasAttachments -> resources.string(AppString.ChatFileLabel)
            else -> ""
        }
    }

    /**
     * Reads every label in the current language; called when the object is built and again on each
     * language change.
     */
    private fun buildLabels(): ThreadsLabels = ThreadsLabels(
        title = resources.string(AppString.TabChats),
        segmentMessages = resources.string(AppString.ChatsSegmentMessages),
        segmentBroadcasts = resources.string(AppString.ChatsSegmentBroadcast),
        segmentFavorites = resources.string(AppString.ChatsSegmentFavorites),
        empty = resources.string(AppString.ChatsEmpty),
        supportName = resources.string(AppString.ChatSupportName),
        supportSubtitle = resources.string(AppString.ChatSupportSubtitle),
        favoriteAdd = resources.string(AppString.ChatFavoriteAdd),
        favoriteRemove = resources.string(AppString.ChatFavoriteRemove),
        muteNotifications = resources.string(AppString.ChatMuteNotifications),
        unmuteNotifications = resources.string(AppString.ChatUnmuteNotifications),
        notificationsMuted = resources.string(AppString.ChatNotificationsMuted),
        moveToBroadcast = resources.string(AppString.ChatMoveToBroadcast),
        moveToInbox = resources.string(AppString.ChatMoveToInbox),
        retry = resources.string(AppString.Retry),
        dismiss = resources.string(AppString.ActionClose),
    )
}
