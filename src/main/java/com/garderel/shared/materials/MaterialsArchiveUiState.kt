/*
 * Derives display values for the archive screen from one Content and the active filters; every
 * getter recomputes on each read, so copies stay consistent.
 */
package com.garderel.shared.materials

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading

/**
 * Archive screen state.
 */
data class MaterialsArchiveUiState(
    val content: Content<List<ArchiveMaterial>> = Content.Loading,
    val place: MaterialPlace? = null,
    val exhibitionId: String? = null,
    val search: String = "",
    val exhibitions: List<MaterialFacet> = emptyList(),
    val placeCounts: Map<MaterialPlace, Int> = emptyMap(),
    val loading: Boolean = false,
    val offline: Boolean = false,
    val labels: MaterialsArchiveLabels,
) {
    /**
     * Falls back to an empty list whenever dataOrNull gives null.
     */
    val items: List<ArchiveMaterial> get() = content.dataOrNull.orEmpty()
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.errorOrNull

    /**
     * A blank search, such as spaces only, does not count as a filter.
     */
    val hasFilters: Boolean get() = place != null || exhibitionId != null || search.isNotBlank()

    /** Empty, loaded, but not failed. */
    val showEmpty: Boolean get() = !isLoading && error == null && items.isEmpty()

    /**
     * With any filter active, an empty list means no match rather than an empty archive.
     */
    val emptyTitle: String get() = if (hasFilters) labels.nothingFound else labels.empty
}
