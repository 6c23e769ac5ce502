package com.garderel.shared.contacts

data class MeetingCard(
    val id: String,
    val dateLabel: String,
    val durationLabel: String,
    val phase: MeetingPhase,
    val statusLabel: String,
    val audioId: String? = null,
    val canDeleteAudio: Boolean = false,
    val audioUnavailable: Boolean = false,
    val progress: Float = 0f,
    val hasProgress: Boolean = false,
    val etaLabel: String? = null,
    val summaryPreview: String? = null,
    val summary: String? = null,
    val transcript: String? = null,
    val error: String? = null
) {
    val isReady: Boolean get() = phase == MeetingPhase.READY
    /**
     * Phases are named one by one rather than by ordinal, so reordering MeetingPhase does not
     * change this result.
     */
    val isOnServer: Boolean get() = phase == MeetingPhase.SUMMARIZING || phase == MeetingPhase.READY || phase == MeetingPhase.FAILED
}
