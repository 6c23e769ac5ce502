/*
 * Holds everything the exhibitions screen draws: the list's load state, the chosen filters and the
 * options to pick from, paging and refresh flags, and the localized labels. The derived getters
 * read items, the loading flag and the error out of the single content value, so they can never
 * disagree with each other.
 */
package com.garderel.shared.exhibitions

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.getDataOrNull
import com.garderel.shared.core.getErrorOrNull
import com.garderel.shared.core.isLoading

/** Состояние экрана выставок. [content] — общий [Content] (загрузка, данные, ошибка). */
data class ExhibitionsUiState(
    val content: Content<List<ExhibitionItem>> = Content.Loading,
    val filter: ExhibitionsFilter = ExhibitionsFilter.All,
    val selectedCities: List<String> = emptyList(),
    val selectedCategoryIds: List<String> = emptyList(),
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val cityOptions: List<String> = emptyList(),
    val categoryOptions: List<CategoryOption> = emptyList(),
    val isRefreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val labels: ExhibitionsLabels,
    val isOffline: Boolean = false,
) {
    val items: List<ExhibitionItem> get() = content.getDataOrNull().orEmpty()
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.getErrorOrNull()
    /**
     * True only when loading has finished with no error and no items. While the content is Loading
     * or Failed, this stays false.
     */
    val showEmpty: Boolean get() = !isLoading && error == null && items.isEmpty()

    /**
     * Counts filter groups, not values. For example, three cities plus only a dateTo give 2.
     */
    val activeFilterCount: Int
        get() = listOf(
            selectedCities.isNotEmpty(),
            selectedCategoryIds.isNotEmpty(),
            dateFrom != null || dateTo != null,
        ).count { it }
}
