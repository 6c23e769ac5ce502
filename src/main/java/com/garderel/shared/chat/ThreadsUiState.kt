/*
 * Keeps a separate Content for each chat segment along with the selected segment, and answers
 * per-segment queries by routing every lookup through contentFor. The unqualified properties apply
 * the same lookups to the current segment, so changing segment switches all of them together.
 */
package com.garderel.shared.chat

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.getDataOrNull
import com.garderel.shared.core.getErrorOrNull
import com.garderel.shared.core.isLoading

/**
 * The three lists start as Content.Loading and segment starts at Messages; labels has no default,
 * so every construction must pass it.
 */
data class ThreadsUiState(
    val actionError: UiError? = null,
    val messages: Content<List<ThreadListItem>> = Content.Loading,
    val broadcasts: Content<List<ThreadListItem>> = Content.Loading,
    val favorites: Content<List<ThreadListItem>> = Content.Loading,
    val segment: ChatSegment = ChatSegment.Messages,
    val labels: ThreadsLabels,
) {
    /**
     * Exhaustive when over ChatSegment, so adding a segment fails to compile here until it is
     * mapped to a field.
     */
    fun contentFor(target: ChatSegment): Content<List<ThreadListItem>> = when (target) {
        ChatSegment.Messages -> messages
        ChatSegment.Broadcasts -> broadcasts
        ChatSegment.Favorites -> favorites
    }

    /**
     * Falls back to an empty list whenever getDataOrNull gives null, so callers never receive
     * null.
     */
    fun itemsFor(target: ChatSegment): List<ThreadListItem> =
        contentFor(target).getDataOrNull() ?: emptyList()

    fun isLoadingFor(target: ChatSegment): Boolean =
        contentFor(target).isLoading

    fun errorFor(target: ChatSegment): UiError? =
        contentFor(target).getErrorOrNull()

    /**
     * These are getters, not stored values: each read recomputes from segment, so copy(segment =
     * ...) changes all four results at once.
     */
    val content: Content<List<ThreadListItem>> get() = contentFor(segment)

    val items: List<ThreadListItem> get() = itemsFor(segment)

    val isLoading: Boolean get() = isLoadingFor(segment)

    val error: UiError? get() = errorFor(segment)
}
