/*
 * Keeps one screen state in a StateFlow that every user action rewrites and then hands to reload,
 * which fetches the materials feed for a snapshot of the current filters. Each reload turns the
 * response into display rows, place counts and exhibition chips, and a generation counter lets
 * only the newest response write. Network quality sets only the offline flag. A language change
 * rebuilds the labels and reloads, because each row carries already-localized text.
 */
package com.garderel.shared.materials

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.MaterialsRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.dto.MaterialFeedItemDto
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Shared materials archive view model: the materials feed as a single flat
 * list.
 *
 * Each reload fetches one wide page ([PAGE_LIMIT]) with the current place,
 * exhibition and search filters; search input is debounced before reloading.
 * Facets and the exhibition filter chips come off the same response, so there
 * are no extra requests.
 */
class MaterialsArchiveViewModel(
    private val materials: MaterialsRepository,
    private val network: NetworkState,
) : LocalizedViewModel() {

    /**
     * Takes both dependencies from the global Koin container, so Koin must be started before this
     * constructor runs.
     */
    constructor() : this(
        KoinPlatform.getKoin().get<MaterialsRepository>(),
        KoinPlatform.getKoin().get<NetworkState>(),
    )

    override val screenName: String = "materials"

    /**
     * Declared above _viewState because buildLabels in that initializer reads it, and Kotlin runs
     * property initializers in declaration order.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(
        MaterialsArchiveUiState(labels = buildLabels()),
    )
    val viewState: StateFlow<MaterialsArchiveUiState> = _viewState.asStateFlow()

    /**
     * Raised on every keystroke and captured as a token, so after the delay only the newest input
     * reloads; typing "a" then "ab" within 350 ms gives tokens 1 and 2, and the first coroutine
     * wakes, sees 2 and does nothing.
     */
    private var searchGeneration = 0L

    /**
     * Shared by every reload path and checked in both the success and failure branches.
     */
    private var reloadGeneration = 0L

    init {
        trackScreen()
        // Only flips the offline flag; a change in quality does not start a fetch.
        observe(network.quality) { quality ->
            _viewState.value = _viewState.value.copy(offline = quality == NetworkQuality.OFFLINE)
        }
        // The reload is needed as well as the new labels because day labels, origin labels and
        // private labels are resolved into each row when a response is mapped.
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            reload(showLoading = false)
        }
        // The first load shows the Loading placeholder, since there is nothing yet to keep on
        // screen.
        reload(showLoading = true)
    }

    /**
     * Tapping the selected place again clears it, which means all places; any other place replaces
     * the selection.
     */
    fun togglePlace(place: MaterialPlace) {
        _viewState.value = _viewState.value.copy(
            place = if (_viewState.value.place == place) null else place,
        )
        reload(showLoading = true)
    }

    fun toggleExhibition(exhibitionId: String) {
        _viewState.value = _viewState.value.copy(
            exhibitionId = if (_viewState.value.exhibitionId == exhibitionId) null else exhibitionId,
        )
        reload(showLoading = true)
    }

    /** Debounced search: reloads only once the input has stopped changing. */
    fun setSearch(value: String) {
        // The text is stored at once so the field shows what was typed, while the fetch waits for
        // the debounce.
        _viewState.value = _viewState.value.copy(search = value)
        val token = ++searchGeneration
        viewModelScope.coroutineScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            // Without the loading placeholder, the current list stays visible while results for
            // the new query arrive.
            if (token == searchGeneration) reload(showLoading = false)
        }
    }

    fun clearFilters() {
        _viewState.value = _viewState.value.copy(place = null, exhibitionId = null, search = "")
        reload(showLoading = true)
    }

    /** Pull-to-refresh: keep items on screen while re-hitting the network. */
    fun refresh() {
        // Sets only the loading flag rather than Content.Loading, so the items stay; the success
        // and failure branches both clear it.
        _viewState.value = _viewState.value.copy(loading = true)
        reload(showLoading = false)
    }

    fun retry() = reload(showLoading = true)

    private fun reload(showLoading: Boolean) {
        if (showLoading) _viewState.value = _viewState.value.copy(content = Content.Loading)
        // Snapshot taken before launching, so a filter change made while this request is in flight
        // goes through its own newer reload.
        val state = _viewState.value
        // Only the newest reload may write its result; older responses are dropped.
        val generation = ++reloadGeneration
        viewModelScope.coroutineScope.launch {
            runCatching {
                // A blank or whitespace-only search is sent as null, which means no search filter.
                materials.feed(
                    place = state.place?.wire,
                    exhibitionId = state.exhibitionId,
                    search = state.search.ifBlank { null },
                    limit = PAGE_LIMIT,
                )
            }.onSuccess { page ->
                if (generation != reloadGeneration) return@launch
                // The language and the day labels are read once per response rather than once per
                // item.
                val lang = resources.language.value.code
                val today = resources.string(AppString.ChatToday)
                val yesterday = resources.string(AppString.ChatYesterday)
                // Facets are replaced together with the items, so counts and chips always describe
                // the same response as the list.
                _viewState.value = _viewState.value.copy(
                    content = Content.Ready(
                        page.items.map { it.toArchive(materials.baseUrl, lang, today, yesterday) },
                    ),
                    placeCounts = mapOf(
                        MaterialPlace.CATALOG to page.facets.catalog,
                        MaterialPlace.STAND to page.facets.stand,
                        MaterialPlace.CONTACT to page.facets.contact,
                        MaterialPlace.MEETING to page.facets.meeting,
                    ),
                    exhibitions = page.facets.exhibitions.map {
                        MaterialFacet(it.id, it.name, it.total)
                    },
                    loading = false,
                )
            }.onFailure { error ->
                if (generation != reloadGeneration) return@launch
                val current = _viewState.value
                // If a list is already showing, a failed refresh only clears the spinner; the
                // error screen appears only when nothing is ready.
                _viewState.value = if (current.content is Content.Ready) {
                    current.copy(loading = false)
                } else {
                    current.copy(content = Content.Failed(errorFrom(error)), loading = false)
                }
            }
        }
    }

    private fun MaterialFeedItemDto.toArchive(
        base: String,
        lang: String,
        todayLabel: String,
        yesterdayLabel: String,
    ): ArchiveMaterial {
        val mplace = MaterialPlace.from(place)
        val uploader = person?.let { p ->
            listOfNotNull(p.firstName, p.lastName).joinToString(" ").trim().ifBlank { null }
        }
        // sizeBytes arrives as a string, and a value that does not parse gives no size label; the
        // embedded company or exhibition id wins over the flat id field.
        return ArchiveMaterial(
            id = id,
            title = title,
            kind = kind,
            url = absoluteUrl(base, url),
            sizeLabel = sizeBytes?.toLongOrNull()?.let { ChatFormat.fileSize(it) },
            place = mplace,
            isPrivate = private,
            companyId = company?.id ?: companyId,
            companyName = company?.name,
            companyLogoUrl = absoluteUrl(base, company?.logoUrl),
            exhibitionId = exhibition?.id ?: exhibitionId,
            exhibitionName = exhibition?.name,
            contactId = contactId,
            // Where the material originated; empty when none of its parts is known.
            originLabel = originLabel(mplace),
            privateLabel = if (private) resources.string(AppString.MaterialsPrivateOwn) else null,
            dayKey = createdAt?.let { ChatFormat.dayKey(it) } ?: "",
            dayLabel = createdAt?.let {
                // For example, an item created yesterday gives 1 and shows the yesterday label,
                // while one from three days ago shows a full date in the current language.
                when (ChatFormat.daysAgo(it)) {
                    0 -> todayLabel
                    1 -> yesterdayLabel
                    else -> ChatFormat.fullDate(it, lang)
                }
            } ?: "",
        )
    }

    /** Human "where this came from" context, e.g. `Stand · <exhibition name>`. */
    private fun MaterialFeedItemDto.originLabel(place: MaterialPlace): String {
        // Catalog has only its place label, stand and contact add the exhibition name, and meeting
        // adds the company name.
        val base = when (place) {
            MaterialPlace.CATALOG -> listOf(resources.string(AppString.MaterialsPlaceCatalog))
            MaterialPlace.STAND -> listOf(
                resources.string(AppString.MaterialsPlaceStand),
                exhibition?.name,
            )
            MaterialPlace.CONTACT -> listOf(
                resources.string(AppString.MaterialsPlaceContact),
                exhibition?.name,
            )
            MaterialPlace.MEETING -> listOf(
                resources.string(AppString.MaterialsMeetingSummary),
                company?.name,
            )
        }
        // Missing and blank parts are dropped before joining, so a stand item with no exhibition
        // shows just the stand label.
        return base.filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Called once at construction and again on each language change.
     */
    private fun buildLabels() = MaterialsArchiveLabels(
        title = resources.string(AppString.MaterialsArchiveTitle),
        searchHint = resources.string(AppString.MaterialsSearchHint),
        filterAll = resources.string(AppString.MaterialsFilterAll),
        placeCatalog = resources.string(AppString.MaterialsPlaceCatalog),
        placeStand = resources.string(AppString.MaterialsPlaceStand),
        placeContact = resources.string(AppString.MaterialsPlaceContact),
        placeMeeting = resources.string(AppString.MaterialsPlaceMeeting),
        empty = resources.string(AppString.MaterialsArchiveEmpty),
        emptyHint = resources.string(AppString.MaterialsArchiveEmptyHint),
        nothingFound = resources.string(AppString.MaterialsArchiveNothingFound),
        retry = resources.string(AppString.Retry),
    )

    /**
     * Reads the labels from the current state, so the result follows the latest language.
     */
    fun placeLabel(place: MaterialPlace): String = with(viewState.value.labels) {
        when (place) {
            MaterialPlace.CATALOG -> placeCatalog
            MaterialPlace.STAND -> placeStand
            MaterialPlace.CONTACT -> placeContact
            MaterialPlace.MEETING -> placeMeeting
        }
    }

    private companion object {
        /** Size of the single page fetched per reload. */
        const val PAGE_LIMIT = 100
        /**
         * The quiet period in milliseconds before a search reload fires.
         */
        const val SEARCH_DEBOUNCE_MS = 350L
    }
}
