/*
 * Immutable display model for one meeting recording. Its phase drives the derived flags, while the
 * optional fields carry audio, progress, summary, transcript and error details.
 */
package com.garderel.shared.contacts

data class MeetingCard(
    val id: String,
    val date: String,
    val duration: String,
    val phase: MeetingPhase,
    val stage: String,
    val audioId: String? = null,
    val canDeleteAudio: Boolean = false,
    val canRetry: Boolean = false,
    val audioUnavailable: Boolean = false,
    val progress: Float = 0f,
    val showProgress: Boolean = false,
    val eta: String? = null,
    val summaryPreview: String? = null,
    val summary: String? = null,
    val transcript: String? = null,
    val error: String? = null
) {
    val isReady: Boolean get() = phase == MeetingPhase.READY
    /**
     * True only for SUMMARIZING, READY and FAILED; every earlier phase, SENDING included, gives
     * false.
     */
    val isOnServer: Boolean get() = phase == MeetingPhase.SUMMARIZING || phase == MeetingPhase.READY || phase == MeetingPhase.FAILED
}
