/*
 * Maps exhibition DTOs to list items and drives the exhibitions screen from a repository. Each
 * filter change, language change or refresh restarts a first-page request, while loadMore appends
 * later pages. Every result goes into one MutableStateFlow that the UI observes, and page and
 * total carry paging position between calls. Network quality feeds an offline flag and also stops
 * reloads before they send any request.
 */
package com.garderel.shared.exhibitions

import com.garderel.data.dto.ExhibitionDto
import com.garderel.shared.core.absoluteUrl
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.ExhibitionsRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

internal fun ExhibitionDto.toItem(baseUrl: String, lang: String): ExhibitionItem {
    // Each category's name comes from the current language, then "ru", then the slug, and a
    // category with none of these is dropped. Names are joined with " · ", so two categories give
    // "A · B", and a blank result becomes null.
    val category = categories
        .mapNotNull { it.translations?.get(lang) ?: it.translations?.get("ru") ?: it.slug }
        .joinToString(" · ")
        .ifBlank { null }
    return ExhibitionItem(
        id = id,
        name = name,
        rubrics = category,
        city = city,
        dateRange = ExhibitionDateFormat.range(startDate, endDate, lang),
        posterUrl = absoluteUrl(baseUrl, coverUrl),
        isCurrent = phase == "current",
        badge = participation?.let {
            // Only the "granted" and "requested" access statuses produce a badge. Any other
            // status, or no participation at all, gives no badge.
            when (it.accessStatus) {
                "granted" -> ExhibitionBadge.AccessGranted
                "requested" -> ExhibitionBadge.Requested
                else -> null
            }
        },
    )
}

class ExhibitionsViewModel(
    private val exhibitions: ExhibitionsRepository,
    private val network: NetworkState,
) : LocalizedViewModel() {

    /**
     * Resolves both dependencies from the global Koin container, for callers that cannot pass them
     * in.
     */
    constructor() : this(KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get())

    // Must be initialized before the initial state, which builds labels from it.
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(ExhibitionsUiState(labels = buildLabels()))
    val viewState: StateFlow<ExhibitionsUiState> = _viewState.asStateFlow()

    /**
     * The last page loaded. reload resets it to 1, and loadMore sets it to the page number the
     * response reports.
     */
    private var page = 1

    /**
     * The total item count from the most recent response.
     */
    private var total = 0

    /**
     * Only first-page reloads are tracked here, so a new reload can cancel the one still running.
     * loadMore requests are not tracked.
     */
    private var reloadJob: Job? = null

    override val screenName: String = "exhibitions"

    init {
        // Keeps isOffline in step with network quality for the whole life of the view model.
        observe(network.quality) { quality ->
            _viewState.value = _viewState.value.copy(isOffline = quality == NetworkQuality.OFFLINE)
        }
        trackScreen()
        // On each language change, rebuilds the labels and reloads the list without a spinner.
        // This is needed because item category names and date ranges are produced in the current
        // language.
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            reload(showLoading = false)
            // The language flow also gives its current value at start, so this first loads the
            // options too.
            loadFilterOptions()
        }
        // The first load shows a spinner. Because reload cancels any earlier reload job,
        // overlapping starts keep only the latest request.
        reload(showLoading = true)
    }

    fun setFilter(filter: ExhibitionsFilter) {
        // Choosing the filter that is already active does nothing, so no extra reload is started.
        if (_viewState.value.filter == filter) return
        _viewState.value = _viewState.value.copy(filter = filter)
        reload(showLoading = true)
    }

    /** Applies the filter-sheet selections and reloads the list. */
    fun applyFilters(
        cities: List<String>,
        categoryIds: List<String>,
        dateFrom: String?,
        dateTo: String?,
    ) {
        // Only counts and a flag for dates are sent, not the selected cities or category ids.
        analytics.action(
            "filters_applied",
            mapOf(
                "cities" to cities.size,
                "categories" to categoryIds.size,
                "dates" to (dateFrom != null || dateTo != null),
            ),
        )
        _viewState.value = _viewState.value.copy(
            selectedCities = cities,
            selectedCategoryIds = categoryIds,
            dateFrom = dateFrom,
            dateTo = dateTo,
        )
        reload(showLoading = true)
    }

    /**
     * Goes through applyFilters, so clearing also logs a filters_applied event with zero counts
     * and reloads.
     */
    fun clearFilters() = applyFilters(emptyList(), emptyList(), null, null)

    /**
     * Loads cities and categories in two independent coroutines. A failure leaves that option list
     * as it was, and category names are requested in the current language.
     */
    private fun loadFilterOptions() {
        viewModelScope.coroutineScope.launch {
            runCatching { exhibitions.cities() }
                .onSuccess { cities -> _viewState.value = _viewState.value.copy(cityOptions = cities) }
        }
        viewModelScope.coroutineScope.launch {
            runCatching { exhibitions.categories(lang()) }
                .onSuccess { cats ->
                    _viewState.value = _viewState.value.copy(
                        categoryOptions = cats.map { CategoryOption(it.id, it.name) },
                    )
                }
        }
    }

    fun refresh() {
        // Keeps the current content on screen. isRefreshing is cleared when the reload succeeds or
        // fails, or immediately if the device is offline.
        _viewState.value = _viewState.value.copy(isRefreshing = true)
        reload(showLoading = false)
    }

    fun loadMore() {
        val current = _viewState.value
        // Skips while a next page is already loading, when the last response left no more items,
        // or during a full Loading state. This lets only one page request run at a time.
        if (current.loadingMore || !current.hasMore || current.isLoading) return
        _viewState.value = current.copy(loadingMore = true)
        viewModelScope.coroutineScope.launch {
            // page only changes on success, so after a failure the same next page is requested
            // again.
            runCatching { request(page + 1) }
                .onSuccess { dto ->
                    page = dto.page
                    total = dto.total
                    val prev = _viewState.value
                    // Appends the new page and drops repeated ids, keeping the first copy. For
                    // example, an item that appears on both page 1 and page 2 stays in its page-1
                    // position.
                    val combined = (prev.items + dto.items.map { it.toItem(exhibitions.baseUrl, lang()) })
                        .distinctBy { it.id }
                    // hasMore compares the combined size with the total. For example, 40 of 55
                    // keeps it true, while 55 of 55 stops further loads.
                    _viewState.value = prev.copy(
                        content = Content.Ready(combined),
                        loadingMore = false,
                        hasMore = combined.size < dto.total,
                    )
                }
                .onFailure { _viewState.value = _viewState.value.copy(loadingMore = false) }
        }
    }

    private fun reload(showLoading: Boolean) {
        // When offline, no request is sent and a network error replaces the content, even content
        // that is already Ready.
        if (network.quality.value == NetworkQuality.OFFLINE) {
            _viewState.value = _viewState.value.copy(content = Content.Failed(networkError()), isRefreshing = false)
            return
        }
        // Background reloads from refresh or a language change keep the current content visible
        // until the response arrives.
        if (showLoading) _viewState.value = _viewState.value.copy(content = Content.Loading)
        reloadJob?.cancel()
        reloadJob = viewModelScope.coroutineScope.launch {
            // runCatching also catches the CancellationException of a job replaced by a newer
            // reload. The failure branch ignores it, so the cancelled job never overwrites state.
            runCatching { request(1) }
                .onSuccess { dto ->
                    page = 1
                    total = dto.total
                    val prev = _viewState.value
                    val items = dto.items.map { it.toItem(exhibitions.baseUrl, lang()) }
                    // The whole list is replaced, not merged. hasMore compares page one's size
                    // with the total, so 20 items of 55 gives true.
                    _viewState.value = prev.copy(
                        content = Content.Ready(items),
                        isRefreshing = false,
                        hasMore = items.size < dto.total,
                    )
                }
                .onFailure { error ->
                    if (error is CancellationException) return@onFailure
                    val prev = _viewState.value
                    // If data is already shown, a failed reload only ends the refresh indicator.
                    // Otherwise the error replaces the Loading content.
                    _viewState.value = if (prev.content is Content.Ready) {
                        prev.copy(isRefreshing = false) // keep showing stale data
                    } else {
                        prev.copy(content = Content.Failed(errorFrom(error)), isRefreshing = false)
                    }
                }
        }
    }

    /**
     * Reads the filters from the state at the moment of the call. All and Mine send no phase, and
     * Mine sets mine to true instead.
     */
    private suspend fun request(page: Int) = exhibitions.list(
        page = page,
        phase = when (_viewState.value.filter) {
            ExhibitionsFilter.Current -> "current"
            ExhibitionsFilter.Upcoming -> "upcoming"
            else -> null
        },
        mine = _viewState.value.filter == ExhibitionsFilter.Mine,
        cities = _viewState.value.selectedCities,
        categoryIds = _viewState.value.selectedCategoryIds,
        dateFrom = _viewState.value.dateFrom,
        dateTo = _viewState.value.dateTo,
    )

    /**
     * Reads the current language code each time it is called, so mapping and option requests
     * follow language changes.
     */
    private fun lang(): String = resources.language.value.code

    /**
     * Resolves every label from resources in the current language. It runs at construction and
     * again on each language change.
     */
    private fun buildLabels() = ExhibitionsLabels(
        title = resources.string(AppString.ExhibitionsTitle),
        searchHint = resources.string(AppString.ExhibitionsSearchHint),
        filterAll = resources.string(AppString.ExhibitionsFilterAll),
        filterCurrent = resources.string(AppString.ExhibitionsFilterCurrent),
        filterUpcoming = resources.string(AppString.ExhibitionsFilterUpcoming),
        filterMine = resources.string(AppString.ExhibitionsFilterMine),
        badgeCurrent = resources.string(AppString.ExhibitionBadgeCurrent),
        badgeAccess = resources.string(AppString.ExhibitionBadgeAccess),
        badgeRequested = resources.string(AppString.ExhibitionBadgeRequested),
        empty = resources.string(AppString.ExhibitionsEmpty),
        filtersTitle = resources.string(AppString.FiltersTitle),
        filterCity = resources.string(AppString.FilterCity),
        filterCategory = resources.string(AppString.FilterCategory),
        filterDates = resources.string(AppString.FilterDates),
        filterApply = resources.string(AppString.FilterApply),
        filterReset = resources.string(AppString.FilterReset),
        filterAny = resources.string(AppString.FilterAny),
        datesThisMonth = resources.string(AppString.DatesThisMonth),
        datesNextMonth = resources.string(AppString.DatesNextMonth),
        datesThreeMonths = resources.string(AppString.DatesThreeMonths),
        retry = resources.string(AppString.Retry),
    )
}
