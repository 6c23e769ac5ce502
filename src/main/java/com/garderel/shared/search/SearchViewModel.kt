/*
 * Holds the state of one search screen that looks up either companies or exhibitions, depending on
 * the current mode, and publishes it as a single StateFlow. Each query change cancels any pending
 * search and, after a short pause, runs one repository call for the current mode; results are
 * applied only if the query still matches. Bookmarked companies are loaded once at creation and
 * cached, so a mode switch through start can rebuild the state without losing them. Labels depend
 * on the mode and are rebuilt when the language changes.
 */
package com.garderel.shared.search

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.CompaniesRepository
import com.garderel.data.ExhibitionsRepository
import com.garderel.data.dto.CompanySummaryDto
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.absoluteUrl
import com.garderel.shared.exhibitions.toItem
import com.garderel.shared.home.CompanyResult
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Company and exhibition search backed by one screen.
 */
class SearchViewModel(
    private val companies: CompaniesRepository,
    private val exhibitions: ExhibitionsRepository,
) : LocalizedViewModel() {

    /**
     * Declared before _viewState because that initializer calls buildLabels, which reads
     * resources; swapping the two would touch an uninitialized property.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    override val screenName = "search"

    private val _viewState = MutableStateFlow(SearchUiState(labels = buildLabels(SearchMode.COMPANIES)))
    val viewState: StateFlow<SearchUiState> = _viewState.asStateFlow()

    private var searchJob: Job? = null
    private var cachedBookmarks: List<CompanyResult> = emptyList()

    /**
     * Resolves both repositories from the global Koin container, so callers can create the view
     * model without arguments.
     */
    constructor() : this(KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get())

    init {
        trackScreen()
        // Only the labels are replaced, so the query, results and mode survive a language switch.
        onLanguageChange {
            val current = _viewState.value
            _viewState.value = current.copy(labels = buildLabels(current.mode))
        }
        loadBookmarks()
    }

    fun start(mode: SearchMode) {
        // A repeated call with the same mode does nothing and keeps the query and results; a new
        // mode replaces the whole state, restoring only the cached bookmarks.
        if (_viewState.value.mode == mode) return
        _viewState.value = SearchUiState(
            mode = mode,
            bookmarks = cachedBookmarks,
            labels = buildLabels(mode),
        )
    }

    private fun loadBookmarks() {
        viewModelScope.coroutineScope.launch {
            val base = companies.baseUrl
            // On failure the bookmarks stay as they were, empty on the first load.
            runCatching { companies.bookmarks() }.onSuccess { list ->
                cachedBookmarks = list.map { it.toResult(base) }
                _viewState.value = _viewState.value.copy(bookmarks = cachedBookmarks)
            }
        }
    }

    fun onQueryChange(query: String) {
        _viewState.value = _viewState.value.copy(query = query)
        // Cancelling first stops a debounced job for an older query from firing.
        searchJob?.cancel()
        val trimmed = query.trim()
        // Whitespace-only input such as "  " trims to empty, so results are cleared at once and no
        // request is sent.
        if (trimmed.isEmpty()) {
            _viewState.value =
                _viewState.value.copy(companies = emptyList(), exhibitions = emptyList(), isLoading = false)
            return
        }
        // The loading flag is raised during the debounce wait, before any request starts.
        _viewState.value = _viewState.value.copy(isLoading = true)
        // Debounced so that fast typing issues only one request.
        searchJob = viewModelScope.coroutineScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            // The mode is read when the delay ends, not when the query was typed.
            when (_viewState.value.mode) {
                SearchMode.COMPANIES -> searchCompanies(trimmed)
                SearchMode.EXHIBITIONS -> searchExhibitions(trimmed)
            }
        }
    }

    fun clearQuery() {
        // Cancelling the pending job keeps a delayed search from refilling the results that are
        // cleared next.
        searchJob?.cancel()
        _viewState.value =
            _viewState.value.copy(query = "", companies = emptyList(), exhibitions = emptyList(), isLoading = false)
    }

    private suspend fun searchCompanies(query: String) {
        val base = companies.baseUrl
        runCatching { companies.search(query) }
            .onSuccess { list ->
                // Results for an outdated query are dropped.
                if (_viewState.value.query.trim() == query) {
                    val current = _viewState.value
                    val results = list.map { it.toResult(base) }
                    _viewState.value = current.copy(companies = results, isLoading = false)
                }
            }
            .onFailure {
                // A cancelled job rethrows instead of clearing isLoading, because the newer query
                // that cancelled it has already set its own loading state.
                if (it is CancellationException) throw it
                _viewState.value = _viewState.value.copy(isLoading = false)
            }
    }

    private suspend fun searchExhibitions(query: String) {
        val base = exhibitions.baseUrl
        // The language is read at request time, so the items carry the language active when the
        // search ran.
        val lang = resources.language.value.code
        // Only the first page of matching exhibitions is requested.
        runCatching { exhibitions.list(page = 1, search = query) }
            .onSuccess { result ->
                if (_viewState.value.query.trim() == query) {
                    val current = _viewState.value
                    val items = result.items.map { it.toItem(base, lang = lang) }
                    _viewState.value = current.copy(exhibitions = items, isLoading = false)
                }
            }
            .onFailure {
                if (it is CancellationException) throw it
                _viewState.value = _viewState.value.copy(isLoading = false)
            }
    }

    /**
     * A null or blank name becomes "—", and the logo path is resolved against the repository base
     * URL.
     */
    private fun CompanySummaryDto.toResult(base: String) = CompanyResult(
        id = id,
        name = name?.takeIf { it.isNotBlank() } ?: "—",
        inn = inn,
        city = city,
        logoUrl = absoluteUrl(base, logoUrl),
    )

    /**
     * Both modes share the cancel and bookmarks-title strings; only the hint, prompt and
     * empty-result texts differ.
     */
    private fun buildLabels(mode: SearchMode) = when (mode) {
        SearchMode.COMPANIES -> SearchLabels(
            hint = resources.string(AppString.HomeSearchHint),
            prompt = resources.string(AppString.HomeSearchPrompt),
            empty = resources.string(AppString.HomeSearchEmpty),
            cancel = resources.string(AppString.ActionCancel),
            bookmarksTitle = resources.string(AppString.CompanyBookmarksTitle),
        )
        SearchMode.EXHIBITIONS -> SearchLabels(
            hint = resources.string(AppString.ExhibitionsSearchHint),
            prompt = resources.string(AppString.ExhibitionsSearchPrompt),
            empty = resources.string(AppString.ExhibitionsSearchEmpty),
            cancel = resources.string(AppString.ActionCancel),
            bookmarksTitle = resources.string(AppString.CompanyBookmarksTitle),
        )
    }

    private companion object {
        /**
         * A request starts only after 300 ms without a further query change.
         */
        const val SEARCH_DEBOUNCE_MS = 300L
    }
}
