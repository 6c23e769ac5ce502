/*
 * Draws the exhibition at a lazy list index as a compact card, with a badge label and a handler
 * that opens the item by id.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderel.shared.exhibitions.ExhibitionItem
import com.garderel.shared.home.HomeLabels

class ExhibitionItemContent(
    private val items: List<*>,
    private val labels: HomeLabels,
    private val onOpenExhibitionDetail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A ClassCastException follows if this entry is not an ExhibitionItem.
        val item = items[index] as ExhibitionItem
        // Every card gets the current-exhibition badge, whatever the item.
        val statusLabel = labels.exhibitionsBadgeCurrent
        // The handler is rebuilt when the callback or the item changes.
        val onOpen = remember(onOpenExhibitionDetail, item) { ExhibitionOpenAction(onOpenExhibitionDetail, item) }
        ExhibitionCardCompact(item = item, statusLabel = statusLabel, onOpen = onOpen)
    }
}
