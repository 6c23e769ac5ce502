/*
 * Immutable playback snapshot for one audio clip, with preformatted time labels.
 */
package com.garderel.shared.contacts

data class MeetingAudioUiState(
    val audioId: String? = null,
    val playing: Boolean = false,
    val progress: Float = 0f,
    val positionLabel: String = "0:00",
    val durationLabel: String = "0:00"
)
