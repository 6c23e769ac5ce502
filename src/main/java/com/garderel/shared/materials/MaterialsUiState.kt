package com.garderel.shared.materials

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading

/**
 * Immutable snapshot of the materials screen. [content] drives the list (loading/error/empty);
 * [uploading]/[uploadProgress] track an in-flight upload; [busyId] marks an item under a
 * write. [operationError] carries a failed write that keeps the list.
 */
data class MaterialsUiState(
    val content: Content<List<MaterialItem>> = Content.Loading,
    /** True while an upload is in flight. */
    val uploading: Boolean = false,
    /** Upload progress. */
    val uploadProgress: Float = 0f,
    /** Id of the item currently being written, or null. */
    val busyId: String? = null,
    val operationError: UiError? = null,
    val labels: MaterialsLabels,
) {
    /**
     * Empty list whenever content holds no data, so callers never handle null.
     */
    val items: List<MaterialItem> get() = content.dataOrNull ?: emptyList()
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.errorOrNull
    /**
     * Empty only after a load finishes without error, so the empty-state message never shows
     * alongside the spinner or an error.
     */
    val isEmpty: Boolean get() = !isLoading && error == null && items.isEmpty()
}
