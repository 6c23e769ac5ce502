/*
 * Derives which of bookmarks, prompt or empty message the search screen shows from query, mode,
 * loading flag and result lists.
 */
package com.garderel.shared.search

import com.garderel.shared.exhibitions.ExhibitionItem
import com.garderel.shared.home.CompanyResult

data class SearchUiState(
    val mode: SearchMode = SearchMode.COMPANIES,
    val query: String = "",
    val isLoading: Boolean = false,
    val companies: List<CompanyResult> = emptyList(),
    val exhibitions: List<ExhibitionItem> = emptyList(),
    val bookmarks: List<CompanyResult> = emptyList(),
    val labels: SearchLabels,
) {
    /**
     * Whitespace-only input such as "  " counts as no query.
     */
    val hasQuery: Boolean get() = query.isNotBlank()

    /** Show bookmarked companies before the user types (Companies mode). */
    val showBookmarks: Boolean get() =
        !hasQuery && mode == SearchMode.COMPANIES && bookmarks.isNotEmpty()

    /**
     * Never true together with showBookmarks; in Exhibitions mode the prompt shows instead.
     */
    val showPrompt: Boolean get() = !hasQuery && !isLoading && !showBookmarks

    /**
     * Checks both lists whatever the mode.
     */
    val showEmpty: Boolean
        get() = hasQuery && !isLoading && companies.isEmpty() && exhibitions.isEmpty()
}
