/*
 * Renders the chat row at a given index inside a lazy list, wrapped in an animated box, and picks
 * the pending or message composable by the row's type.
 */
package com.garderel.android.ui.screens

import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.garderel.shared.chat.ChatLabels

internal class MessageListItemContent(
    private val items: List<ChatRow>,
    private val labels: ChatLabels,
    private val onRetry: (String) -> Unit,
    private val onOpenAttachment: (url: String?, title: String, ext: String, isImage: Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass positions from the same list this
        // object was built with.
        val row = items[index]
        with(scope) {
        Box(
            modifier =
            Modifier.animateItem(
                fadeInSpec = tween(durationMillis = 180),
                placementSpec = spring(stiffness = 400f, visibilityThreshold = IntOffset.VisibilityThreshold),
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            when (row) {
                is ChatRow.Pending -> PendingBubbleRow(row.item, labels, remember(onRetry, row) { RetryPendingRow(onRetry, row) })
                is ChatRow.Message -> MessageRow(row.item, onOpenAttachment)
            }
        }
        }
    }
}
