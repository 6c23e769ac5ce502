/*
 * Screen state for one stand: its content, the selected tab, the busy material and upload flags,
 * and labels. Only labels lacks a default.
 */
package com.garderel.shared.stand

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading

data class StandUiState(
    val content: Content<Stand> = Content.Loading,
    val tab: StandTab = StandTab.ABOUT,
    val busyMaterialId: String? = null,
    val uploading: Boolean = false,
    val operationError: UiError? = null,
    val labels: StandLabels,
) {
    /**
     * These getters all derive from content, so they cannot disagree with it.
     */
    val stand: Stand? get() = content.dataOrNull
    val isLoading: Boolean get() = content.isLoading
    val error: UiError? get() = content.errorOrNull
}
