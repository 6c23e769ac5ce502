/*
 * Drives the exhibition detail screen through one state flow that the UI observes. Every change
 * copies the current state. `start` records the exhibition id and calls `reload`, which fetches
 * the detail and the first participants page side by side. Searching, paging, access requests and
 * opening chats then update their own fields of the state. Participant responses carry the query
 * they were sent with and are dropped if the query has changed since, because cancelling the
 * debounce job does not cancel a request already launched by `loadParticipants`. A language change
 * rebuilds the labels and reloads the data in the new language.
 */
package com.garderel.shared.exhibitions

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.data.ExhibitionsRepository
import com.garderel.data.MessagesRepository
import com.garderel.data.OrgRepository
import com.garderel.data.dto.ExhibitionDetailDto
import com.garderel.data.dto.ExhibitionParticipantDto
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.core.isLoading
import com.garderel.shared.home.OpenedChat
import com.garderel.shared.org.AccessStatus
import com.garderel.shared.org.ParticipationRole
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Exhibition detail screen: the info tab and the participant directory, with opening a chat
 * with a participant and requesting access to the exhibition.
 */
class ExhibitionDetailViewModel(
    private val exhibitions: ExhibitionsRepository = KoinPlatform.getKoin().get(),
    private val org: OrgRepository = KoinPlatform.getKoin().get(),
    private val messages: MessagesRepository = KoinPlatform.getKoin().get(),
    private val auth: AuthRepository = KoinPlatform.getKoin().get(),
) : LocalizedViewModel() {

    /**
     * Declared before `_viewState` so it is already set when the initial state calls
     * `buildLabels`; moving it below would leave it uninitialised at that point.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(ExhibitionDetailUiState(labels = buildLabels()))
    val viewState: StateFlow<ExhibitionDetailUiState> = _viewState.asStateFlow()

    /**
     * Null until `start`; every loading method returns early while it is null.
     */
    private var exhibitionId: String? = null
    /**
     * The last page merged into the list; reset to 1 on each fresh load, then overwritten with the
     * page the server reports.
     */
    private var participantsPage = 1
    /**
     * The pending debounced search, cancelled on every keystroke.
     */
    private var searchJob: Job? = null

    override val screenName = "exhibition_detail"

    init {
        trackScreen()
        // Reloads without setting `Loading`, so the old content stays on screen until the
        // translated data arrives.
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            reload(showLoading = false)
        }
    }

    fun start(id: String) {
        // Repeated calls with the same id are ignored, so a manual refresh must go through
        // `retry`.
        if (exhibitionId == id) return
        exhibitionId = id
        reload(showLoading = true)
    }

    fun setTab(tab: ExhibitionDetailTab) {
        _viewState.value = _viewState.value.copy(tab = tab)
    }

    fun onParticipantsQueryChange(query: String) {
        _viewState.value = _viewState.value.copy(participantsQuery = query)
        // Typing "a" then "ab" within 300 ms cancels the first job during its delay, so only "ab"
        // is fetched.
        searchJob?.cancel()
        searchJob = viewModelScope.coroutineScope.launch {
            delay(300) // debounce: only hit the network once the user pauses typing
            loadParticipants(reset = true, showLoading = true)
        }
    }

    fun participantsLoadMore() {
        val state = _viewState.value
        // Skips the call if a load-more is already running, no pages remain, or the participants
        // list reports loading.
        if (state.participantsLoadingMore || !state.participantsHasMore || state.participants.isLoading) return
        val id = exhibitionId ?: return
        _viewState.value = _viewState.value.copy(participantsLoadingMore = true)
        // This snapshot is compared with the live query when the page arrives.
        val q = query()
        viewModelScope.coroutineScope.launch {
            runCatching { exhibitions.participants(id, participantsPage + 1, q) }
                .onSuccess { d ->
                    if (q != query()) {
                        _viewState.value = _viewState.value.copy(participantsLoadingMore = false)
                        return@onSuccess
                    }
                    participantsPage = d.page
                    // `distinctBy` keeps the first item per organisation, so rows repeated across
                    // pages are not shown twice. With a total of 45, pages of 20, 20 and 5 give
                    // sizes 20, 40 and 45, and `participantsHasMore` turns false at 45.
                    val merged = (_viewState.value.participantItems + d.items.map { it.toItem() })
                        .distinctBy { it.orgId }
                    _viewState.value = _viewState.value.copy(
                        participants = Content.Ready(merged),
                        participantsTotal = d.total,
                        participantsLoadingMore = false,
                        participantsHasMore = merged.size < d.total,
                    )
                }
                .onFailure { _viewState.value = _viewState.value.copy(participantsLoadingMore = false) }
        }
    }

    /** Sends an access request for the exhibition, then reflects the returned participation (role, status, stand) locally. */
    fun requestAccess() {
        val id = exhibitionId ?: return
        // `canRequestAccess` comes from `reload`, so a request is only possible after the detail
        // has loaded at least once.
        if (_viewState.value.requestingAccess || !_viewState.value.canRequestAccess) return
        trackTap("request_access")
        _viewState.value = _viewState.value.copy(requestingAccess = true)
        viewModelScope.coroutineScope.launch {
            runCatching { org.requestAccess(id) }
                .onSuccess { dto ->
                    analytics.action("access_requested")
                    // Reads the state after the request finishes, so changes made meanwhile are
                    // kept. If no detail is loaded, only the flag is cleared.
                    val state = _viewState.value
                    val updated = state.detail?.copy(
                        role = ParticipationRole.fromWire(dto.role),
                        accessStatus = AccessStatus.fromWire(dto.accessStatus),
                        participationId = dto.id,
                        isStandStaff = dto.isStandStaff,
                    )
                    _viewState.value = state.copy(requestingAccess = false)
                        .let { if (updated != null) it.copy(content = Content.Ready(updated)) else it }
                }
                .onFailure { _viewState.value = _viewState.value.copy(requestingAccess = false) }
        }
    }

    /** Opens the message thread with the participant's organisation; one request at a time. */
    fun openChat(participant: ParticipantItem) {
        // Only one chat can open at a time across all rows; the org id tells the UI which row
        // shows progress.
        if (_viewState.value.openingChatOrgId != null) return
        trackTap("open_chat")
        _viewState.value = _viewState.value.copy(openingChatOrgId = participant.orgId)
        viewModelScope.coroutineScope.launch {
            runCatching { messages.openThread(participant.orgId) }
                .onSuccess { d ->
                    _viewState.value = _viewState.value.copy(
                        openingChatOrgId = null,
                        openedChat = OpenedChat(d.id, participant.name, participant.logoUrl)
                    )
                }
                .onFailure { _viewState.value = _viewState.value.copy(openingChatOrgId = null) }
        }
    }

    fun consumeOpenedChat() {
        _viewState.value = _viewState.value.copy(openedChat = null)
    }

    /**
     * Bypasses the same-id check in `start` and shows the loading state again.
     */
    fun retry() = reload(showLoading = true)

    /**
     * The detail request and the participants load run side by side; neither waits for the other.
     */
    private fun reload(showLoading: Boolean) {
        val id = exhibitionId ?: return
        if (showLoading) _viewState.value = _viewState.value.copy(content = Content.Loading)
        viewModelScope.coroutineScope.launch {
            runCatching { exhibitions.detail(id) }
                .onSuccess { d ->
                    val role = auth.user.value?.orgRole
                    val isPast = d.phase == "past"
                    // Access can be requested only for an exhibition that is not past, and only by
                    // a user whose org role is owner or admin. A "member", or any role on a "past"
                    // exhibition, gets false.
                    val canReq = !isPast && (role == "owner" || role == "admin")
                    _viewState.value = _viewState.value.copy(
                        content = Content.Ready(d.toDetail()),
                        canRequestAccess = canReq,
                    )
                }
                .onFailure {
                    // A failure replaces the content even during a silent reload.
                    _viewState.value = _viewState.value.copy(content = Content.Failed(it.errorFrom()))
                }
        }
        loadParticipants(reset = true, showLoading = true)
    }

    /**
     * Always fetches page 1; `reset` only resets the page counter, which the response then
     * overwrites.
     */
    private fun loadParticipants(reset: Boolean, showLoading: Boolean) {
        val id = exhibitionId ?: return
        if (reset) participantsPage = 1
        if (showLoading) _viewState.value = _viewState.value.copy(participants = Content.Loading)
        val q = query()
        viewModelScope.coroutineScope.launch {
            runCatching { exhibitions.participants(id, page = 1, search = q) }
                .onSuccess { d ->
                    if (q != query()) return@onSuccess
                    participantsPage = d.page
                    val items = d.items.map { it.toItem() }
                    _viewState.value = _viewState.value.copy(
                        participants = Content.Ready(items),
                        participantsTotal = d.total,
                        participantsHasMore = items.size < d.total,
                    )
                }
                .onFailure {
                    // An error is shown only for the current query, and only if no ready list is
                    // on screen; otherwise the existing list stays.
                    if (q == query() && _viewState.value.participants !is Content.Ready) {
                        _viewState.value = _viewState.value.copy(participants = Content.Failed(it.errorFrom()))
                    }
                }
        }
    }

    /**
     * Trimmed, and blank becomes null: "  " sends no search, and " abc " matches "abc" in the
     * staleness checks.
     */
    private fun query(): String? = _viewState.value.participantsQuery.trim().takeIf { it.isNotBlank() }

    private fun lang() = resources.language.value.code

    private fun ExhibitionDetailDto.toDetail(): ExhibitionDetail {
        // Uses the current language's text, falling back to the "ru" entry. The caller then falls
        // back to the slug, and `mapNotNull` skips any category where both come out null.
        fun tr(map: Map<String, String>?) = map?.get(lang()) ?: map?.get("ru")
        return ExhibitionDetail(
            id = id,
            name = name,
            city = city,
            dateRange = ExhibitionDateFormat.range(startDate, endDate, lang()),
            venueAddress = venueAddress,
            posterUrl = absoluteUrl(exhibitions.baseUrl, coverUrl),
            isCurrent = phase == "current",
            rubrics = categories.mapNotNull { tr(it.translations) ?: it.slug },
            description = description?.trim()?.takeIf { it.isNotBlank() },
            organizerName = organizerName,
            organizerPhone = organizerPhone,
            organizerEmail = organizerEmail,
            organizerSite = organizerSite,
            participationId = participation?.id,
            role = participation?.let { ParticipationRole.fromWire(it.role) },
            accessStatus = AccessStatus.fromWire(participation?.accessStatus),
            isStandStaff = participation?.isStandStaff == true,
        )
    }

    /**
     * Built in the current language, so the list is rebuilt when the language changes and the data
     * reloads.
     */
    private fun ExhibitionParticipantDto.toItem(): ParticipantItem {
        fun tr(map: Map<String, String>?) = map?.get(lang()) ?: map?.get("ru")
        // Category names are joined with " · "; no categories gives a blank string, which becomes
        // a null `rubrics`.
        val categoryText = categories.mapNotNull { tr(it.translations) ?: it.slug }.joinToString(" · ")
        return ParticipantItem(
            orgId = orgId,
            name = name,
            logoUrl = absoluteUrl(exhibitions.baseUrl, logoUrl),
            city = city,
            rubrics = categoryText.ifBlank { null },
            isMine = isMine,
        )
    }

    /**
     * Resolved from the current language; called once when the state is created and again on each
     * language change.
     */
    private fun buildLabels() = ExhibitionDetailLabels(
        tabInfo = resources.string(AppString.ExhibitionTabInfo),
        tabParticipants = resources.string(AppString.ExhibitionTabParticipants),
        venueTitle = resources.string(AppString.ExhibitionVenueTitle),
        organizerTitle = resources.string(AppString.ExhibitionOrganizerTitle),
        noDescription = resources.string(AppString.ExhibitionNoDescription),
        participantsSearch = resources.string(AppString.ExhibitionParticipantsSearch),
        participantsEmpty = resources.string(AppString.ExhibitionParticipantsEmpty),
        participantYou = resources.string(AppString.ExhibitionParticipantYou),
        write = resources.string(AppString.ActionWrite),
        badgeCurrent = resources.string(AppString.ExhibitionBadgeCurrent),
        myStand = resources.string(AppString.ExhibitionMyStand),
        accessRequest = resources.string(AppString.AccessRequest),
        accessRequested = resources.string(AppString.AccessRequested),
        accessGranted = resources.string(AppString.AccessGranted),
        roleExhibitor = resources.string(AppString.RoleExhibitor),
        roleVisitor = resources.string(AppString.RoleVisitor),
        retry = resources.string(AppString.Retry),
    )
}
