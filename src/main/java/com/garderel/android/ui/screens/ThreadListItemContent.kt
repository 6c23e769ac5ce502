/*
 * Renders the thread row at a given index of a lazy list, builds its click, favorite, mute and
 * move actions, and passes them to ThreadRow with the item and labels.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garderel.shared.chat.ThreadListItem
import com.garderel.shared.chat.ThreadsLabels

class ThreadListItemContent(
    private val items: List<ThreadListItem>,
    private val labels: ThreadsLabels,
    private val onOpenThread: (ThreadListItem) -> Unit,
    private val onToggleFavorite: (String) -> Unit,
    private val onToggleMuted: (String) -> Unit,
    private val onMoveToBroadcast: (String) -> Unit,
    private val onMoveToInbox: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each action is remembered with its callback and item as keys, so the same instance is
        // reused across recompositions until either changes. Because the action holds the item and
        // not the index, it stays tied to that thread.
        val onRowClick = remember(onOpenThread, item) { OpenThreadAction(onOpenThread, item) }
        val onToggleFav = remember(onToggleFavorite, item) { ToggleFavoriteAction(onToggleFavorite, item) }
        val onToggleMute = remember(onToggleMuted, item) { ToggleMutedAction(onToggleMuted, item) }
        val onMoveBroadcast = remember(onMoveToBroadcast, item) { MoveToBroadcastAction(onMoveToBroadcast, item) }
        val onMoveInbox = remember(onMoveToInbox, item) { MoveToInboxAction(onMoveToInbox, item) }
        ThreadRow(
            item,
            labels,
            onRowClick,
            onToggleFav,
            onToggleMute,
            onMoveBroadcast,
            onMoveInbox,
        )
    }
}
