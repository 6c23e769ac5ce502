/*
 * Drives a contacts screen with three scopes: the folder overview, all contacts, and one
 * exhibition's contacts. loadFolders fills `content` with the folders, their total and the first
 * page of pending contacts, while loadItems pages the item list for the current scope. Each loader
 * cancels its previous coroutine and keeps the new one in foldersJob or itemsJob, so a newer
 * request replaces an older one. All screen state is one ContactsUiState that is replaced via copy
 * on _viewState. Language changes, coming back online, and realtime contact or connect events
 * trigger reload; refresh waits for both loaders before clearing its spinner.
 */
package com.garderel.shared.contacts

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.ContactsRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.mp.KoinPlatform

/**
 * The primary constructor takes its dependencies directly; the no-argument constructor below
 * resolves them from Koin.
 */
class ContactsViewModel(
    private val contacts: ContactsRepository,
    private val network: NetworkState,
    private val realtime: RealtimeClient,
) : LocalizedViewModel() {

    /**
     * Must be declared before _viewState, because the initial state calls buildLabels, which reads
     * resources.
     */
    private val resources = KoinPlatform.getKoin().get<ResourceProvider>()

    private val _viewState = MutableStateFlow(viewModelScope, ContactsUiState(labels = buildLabels()))
    val viewState: StateFlow<ContactsUiState> = _viewState.asStateFlow()
    override val screenName = "contacts"

    /**
     * Last page loaded successfully; it only advances on success, so a failed loadMore retries the
     * same page.
     */
    private var page = 1
    /**
     * Kept so that a newer load can cancel a stale one, and so that refresh can join whatever is
     * running.
     */
    private var foldersJob: Job? = null
    private var itemsJob: Job? = null
    /**
     * Previous network reading; starting at false means the first online emission does not trigger
     * a reload.
     */
    private var wasOffline = false

    init {
        trackScreen()
        onLanguageChange {
            // Labels are rebuilt first, and reload then re-maps the folders and items with the new
            // language code, which both loaders read at call time.
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            reload()
        }
        // Reload once the network comes back after being offline.
        observe(network.quality) { quality ->
            val offline = quality == NetworkQuality.OFFLINE
            _viewState.value = _viewState.value.copy(offline = offline)
            // Example: OFFLINE followed by an online quality gives offline false with wasOffline
            // true, so one reload runs.
            if (!offline && wasOffline) reload()
            wasOffline = offline
        }
        // New or changed contacts and reconnects invalidate the cached lists and reload.
        observe(realtime.events) { event ->
            if (event is RealtimeEvent.ContactNew ||
                event is RealtimeEvent.ContactChanged ||
                event is RealtimeEvent.Connected
            ) {
                // invalidateLists finishes inside this coroutine before reload starts, so the
                // reload does not answer from the stale cache.
                viewModelScope.coroutineScope.launch {
                    contacts.invalidateLists()
                    reload()
                }
            }
        }
    }

    constructor() : this(
        KoinPlatform.getKoin().get<ContactsRepository>(),
        KoinPlatform.getKoin().get<NetworkState>(),
        KoinPlatform.getKoin().get<RealtimeClient>(),
    )

    /**
     * Folders and items load concurrently; items reset without keepItems, so the visible list is
     * cleared first.
     */
    fun reload() {
        loadFolders()
        loadItems(reset = true)
    }

    /**
     * Pull-to-refresh: re-fetches with a visible spinner. Folders and — when a
     * folder is drilled into — that folder's items run concurrently; the
     * spinner clears once everything settled.
     */
    fun refresh(onComplete: () -> Unit) {
        // A second pull while one is running starts nothing, but the caller still gets its
        // callback.
        if (_viewState.value.refreshing) return onComplete()
        _viewState.value = _viewState.value.copy(refreshing = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            // The TTL cache would answer without the network; a pull always re-fetches.
            contacts.invalidateLists()
            loadFolders()
            // keepItems leaves the current list on screen until the new first page replaces it.
            loadItems(reset = true, keepItems = true)
            // Re-reads the jobs after every join, since a reload may have replaced them.
            do {
                listOfNotNull(foldersJob, itemsJob).joinAll()
            } while (foldersJob?.isActive == true || itemsJob?.isActive == true)
        }.invokeOnCompletion {
            _viewState.value = _viewState.value.copy(refreshing = false)
            onComplete()
        }
    }

    /** Drill into one exhibition's contacts. */
    fun openFolder(folder: ContactFolder) {
        trackTap("contacts_folder")
        // The search is cleared so the new scope starts unfiltered.
        _viewState.value = _viewState.value.copy(
            scope = ContactsScope.Exhibition(folder.exhibitionId, folder.name),
            search = "",
        )
        loadItems(reset = true)
    }

    /** Open the "All" folder. */
    fun openAll() {
        trackTap("contacts_all")
        _viewState.value = _viewState.value.copy(scope = ContactsScope.All, search = "")
        loadItems(reset = true)
    }

    /** Back to the folder overview. */
    fun backToFolders() {
        _viewState.value = _viewState.value.copy(scope = ContactsScope.Folders, search = "")
        loadItems(reset = true)
    }

    fun setSearch(value: String) {
        _viewState.value = _viewState.value.copy(search = value)
        // Each keystroke cancels the previous job, so only the value typed last, after 250 ms
        // without input, reaches the repository.
        loadItems(reset = true, debounce = true)
    }

    fun loadMore() {
        val state = _viewState.value
        // Prevents two page fetches at once and fetching past the last page.
        if (state.loadingItems || !state.hasMore) return
        loadItems(reset = false)
    }

    fun confirm(contactId: String) = resolve(contactId, confirm = true)
    fun decline(contactId: String) = resolve(contactId, confirm = false)
    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    // ----- internals -----

    private fun resolve(contactId: String, confirm: Boolean) {
        val state = _viewState.value
        // Only one confirm or decline runs at a time; taps during it are ignored.
        if (state.busyContactId != null) return
        trackTap(if (confirm) "contact_confirm" else "contact_decline")
        _viewState.value = _viewState.value.copy(busyContactId = contactId, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching {
                if (confirm) contacts.confirm(contactId) else contacts.decline(contactId)
            }
                .onSuccess {
                    _viewState.value = _viewState.value.copy(busyContactId = null)
                    // Reloads folders, pending contacts and items, since the resolved contact may
                    // move between them.
                    reload()
                }
                .onFailure {
                    _viewState.value = _viewState.value.copy(busyContactId = null, operationError = errorFrom(it))
                }
        }
    }

    private fun loadFolders() {
        // Captured before launch, so mapping uses the values in effect when the load was
        // requested.
        val baseUrl = contacts.baseUrl
        val lang = resources.language.value.code
        // Cancelling stops an older response from overwriting newer state.
        foldersJob?.cancel()
        foldersJob = viewModelScope.coroutineScope.launch {
            runCatching {
                val folders = contacts.folders()
                // First page of pending contacts.
                val pending = contacts.list(page = 1, limit = 10, status = PENDING_STATUS)
                ContactsData(
                    folders = folders.folders.map { it.toDomain(baseUrl, lang) },
                    pending = pending.items.map { it.toDomain(baseUrl, lang) },
                    total = folders.total,
                )
            }
                .onSuccess { _viewState.value = _viewState.value.copy(content = Content.Ready(it), temporaryIds = contacts.queuedContactIds()) }
                .onFailure {
                    // Rethrown so a job cancelled by a newer load writes no error.
                    if (it is CancellationException) throw it
                    // Keep already rendered folders and only report the error;
                    // otherwise the whole content fails.
                    _viewState.value = if ((_viewState.value.data?.total ?: 0) > 0) {
                        _viewState.value.copy(operationError = errorFrom(it))
                    } else {
                        _viewState.value.copy(content = Content.Failed(errorFrom(it)))
                    }
                }
        }
    }

    private fun loadItems(reset: Boolean, debounce: Boolean = false, keepItems: Boolean = false) {
        // Cancelling before the early return also stops an in-flight item fetch when the user
        // switches to the folder view.
        itemsJob?.cancel()
        val state = _viewState.value
        // The folder overview renders from `data` — no item fetch.
        if (state.showsFolders) {
            if (reset) _viewState.value = _viewState.value.copy(
                items = emptyList(),
                loadingItems = false,
                hasMore = false,
                operationError = null,
            )
            return
        }
        // Example: after page 3, loadMore requests page 4; any reset requests page 1.
        val nextPage = if (reset) 1 else page + 1
        // "All" → no exhibition filter; an exhibition → its id.
        val exhibitionId = (state.scope as? ContactsScope.Exhibition)?.id
        // loadingItems is set synchronously so the loadMore guard sees it at once.
        _viewState.value = _viewState.value.copy(
            loadingItems = true,
            items = if (reset && !keepItems) emptyList() else _viewState.value.items,
            operationError = null,
        )
        val baseUrl = contacts.baseUrl
        val lang = resources.language.value.code
        itemsJob = viewModelScope.coroutineScope.launch {
            // Cancellation during the delay drops the fetch entirely.
            if (debounce) delay(250)
            runCatching {
                // Uses the state captured at call time; a blank search becomes null, meaning no
                // filter.
                val search = state.search.ifBlank { null }
                contacts.list(
                    page = nextPage,
                    limit = ContactsViewModel.PAGE_LIMIT,
                    exhibitionId = exhibitionId,
                    search = search,
                )
            }
                .onSuccess { response ->
                    page = nextPage
                    val mapped = response.items.map { it.toDomain(baseUrl, lang) }
                    // Appending can repeat items when the list shifts between pages; distinctBy
                    // keeps the earlier copy of each id.
                    val merged = if (reset) mapped else (_viewState.value.items + mapped).distinctBy { it.id }
                    _viewState.value = _viewState.value.copy(
                        items = merged,
                        loadingItems = false,
                        hasMore = response.hasMore,
                    )
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    _viewState.value = _viewState.value.copy(loadingItems = false, operationError = errorFrom(it))
                }
        }
    }

    private fun buildLabels() = ContactsLabels(
        title = str(AppString.TabContacts),
        foldersTitle = str(AppString.ContactsFoldersTitle),
        allFolder = str(AppString.ContactsAllFolder),
        pendingTitle = str(AppString.ContactsPendingTitle),
        empty = str(AppString.ContactsEmpty),
        emptyHint = str(AppString.ContactsEmptyHint),
        searchHint = str(AppString.ContactsSearchHint),
        live = str(AppString.ContactsLive),
        createdByYou = str(AppString.ContactsCreatedByYou),
        confirm = str(AppString.ContactConfirm),
        decline = str(AppString.ContactDecline),
        declineTitle = str(AppString.ContactDeclineTitle),
        declineBody = str(AppString.ContactDeclineBody),
        statusPending = str(AppString.ContactStatusPending),
        statusWaiting = str(AppString.ContactStatusWaiting),
        statusDeclined = str(AppString.ContactStatusDeclined),
        cancel = str(AppString.ActionCancel),
        retry = str(AppString.Retry),
        offlineHint = str(AppString.OfflineActionHint),
        noResults = str(AppString.ContactsNoResults),
        loadMore = str(AppString.ContactsLoadMore),
    )

    /**
     * Formats the count text with the number substituted into the localized string.
     */
    fun countLabel(count: Int) = resources.string(AppString.ContactsCount, count.toString())
    fun createdByLabel(person: ContactPerson) = resources.string(AppString.ContactsCreatedBy, person.displayName)

    private fun str(key: AppString): String = resources.string(key)

    private companion object {
        /** Page size for item lists. */
        const val PAGE_LIMIT = 20
        // Status filter passed to list for the pending section.
        const val PENDING_STATUS = "pending"
    }
}
