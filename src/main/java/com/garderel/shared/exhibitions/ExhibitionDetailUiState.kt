/*
 * Holds the state of one exhibition's detail screen. The exhibition and its participant list are
 * separate Content values, each loading or failing on its own, next to participant paging, search,
 * access-request and chat flags; the getters below unwrap Content into plain values.
 */
package com.garderel.shared.exhibitions

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.getDataOrNull
import com.garderel.shared.core.getErrorOrNull
import com.garderel.shared.core.isLoading
import com.garderel.shared.home.OpenedChat

/**
 * labels has no default, so every construction must pass it.
 */
data class ExhibitionDetailUiState(
    val content: Content<ExhibitionDetail> = Content.Loading,
    val tab: ExhibitionDetailTab = ExhibitionDetailTab.Info,
    val participants: Content<List<ParticipantItem>> = Content.Loading,
    val participantsTotal: Int = 0,
    val participantsQuery: String = "",
    val participantsLoadingMore: Boolean = false,
    val participantsHasMore: Boolean = false,
    val canRequestAccess: Boolean = false,
    val requestingAccess: Boolean = false,
    val openingChatOrgId: String? = null,
    val openedChat: OpenedChat? = null,
    val labels: ExhibitionDetailLabels,
) {
    val detail: ExhibitionDetail?
        get() = content.getDataOrNull()

    val isLoading: Boolean
        get() = content.isLoading

    val error: UiError?
        get() = content.getErrorOrNull()

    /**
     * Loading or failed participants read as an empty list here.
     */
    val participantItems: List<ParticipantItem>
        get() = participants.getDataOrNull() ?: emptyList()

    /**
     * True only after participants finished loading without error and yielded no items, so a
     * loading or failed list never counts as empty.
     */
    val participantsEmpty: Boolean
        get() = !participants.isLoading &&
            participants.getErrorOrNull() == null &&
            participantItems.isEmpty()
}
