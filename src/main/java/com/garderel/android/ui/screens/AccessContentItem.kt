/*
 * Renders one participation card for each lazy-list index. The item at that index is shown with
 * the shared labels, a managers hint built from its manager limit, and edit permission taken from
 * the state.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderel.shared.access.AccessLabels
import com.garderel.shared.access.AccessUiState
import com.garderel.shared.org.ParticipationItem

/** `items` 콘텐츠 람다 — 인덱스의 항목으로 참여 카드를 그림. */
class AccessContentItem(
    private val items: List<*>,
    private val labels: AccessLabels,
    private val hintFor: (Int?) -> String,
    private val state: AccessUiState,
    private val onOpenPicker: (ParticipationItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the list holds anything other than a
        // ParticipationItem.
        val item = items[index] as ParticipationItem
        ParticipationCard(
            item = item,
            labels = labels,
            managersHint = hintFor(item.managerLimit),
            canEdit = state.canEditManagers,
            onOpenPicker = { onOpenPicker(item) },
        )
    }
}
