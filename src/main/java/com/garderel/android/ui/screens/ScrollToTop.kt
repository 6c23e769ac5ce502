/*
 * Suspends while the list animates its scroll back to index 0.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
