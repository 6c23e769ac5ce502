/*
 * Holds the team screen state as one immutable value, with getters that derive the member list,
 * loading flag and error from the single content field.
 */
package com.garderel.shared.team

import com.garderel.shared.core.Content
import com.garderel.shared.core.UiError
import com.garderel.shared.core.dataOrNull
import com.garderel.shared.core.errorOrNull
import com.garderel.shared.core.isLoading
import com.garderel.shared.org.TeamMember

/**
 * Only labels lacks a default, so every construction must pass it.
 */
data class TeamUiState(
    /** loading / erro / dados. */
    val content: Content<TeamData> = Content.Loading,
    val isOwner: Boolean = false,
    val isOperating: Boolean = false,
    /** Membro com desligamento pendente de confirmação. */
    val pendingRemoval: TeamMember? = null,
    val removeConfirmMessage: String? = null,
    val operationError: UiError? = null,
    val labels: TeamLabels,
) {
    /**
     * Falls back to an empty list while loading or on error.
     */
    val members: List<TeamMember> get() = content.dataOrNull?.members ?: emptyList()
    val isContentLoading: Boolean get() = content.isLoading
    val contentError: UiError? get() = content.errorOrNull
}
