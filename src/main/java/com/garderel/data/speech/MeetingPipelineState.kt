package com.garderel.data.speech

/**
 * Defaults describe an idle pipeline: nothing recording, interrupted or transcribing, nothing
 * pending. isRecording depends only on recordingMeetingId.
 */
data class MeetingPipelineState(
    val recordingMeetingId: String? = null,
    val recordingContactId: String? = null,
    /** A recording that was interrupted before it was stopped. */
    val interruptedMeetingId: String? = null,
    val interruptedContactId: String? = null,
    val interruptedSeconds: Double = 0.0,
    val transcribingMeetingId: String? = null,
    val transcribingProgress: Float = 0f,
    val pending: Int = 0,
    val waitingForModel: Boolean = false,
    val lastWasTooShort: Boolean = false,
    val revision: Long = 0,
) {
    /** True while a recording is in progress. */
    val isRecording: Boolean get() = recordingMeetingId != null
}
