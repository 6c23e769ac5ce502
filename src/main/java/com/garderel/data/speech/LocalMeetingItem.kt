package com.garderel.data.speech

/**
 * A captured meeting with its processing [stage] label and [progress].
 */
data class LocalMeetingItem(
    val id: String,
    val contactId: String,
    val startedAtSeconds: Long,
    val durationSeconds: Double,
    val stage: String,
    val progress: Float,
    val hasTranscript: Boolean,
    val serverId: String?,
    val lastError: String?,
    /** A local recording file exists for this meeting. */
    val hasAudio: Boolean = false,
    /** The meeting's local audio can be deleted. */
    val canDeleteAudio: Boolean = false,
)
