package com.garderel.data.speech

/** Playback state of a meeting's recorded audio. */
data class MeetingPlaybackState(
    /** localMeetingId of the transcript whose audio is loaded. */
    val localMeetingId: String? = null,
    val contactId: String? = null,
    val seconds: Double = 0.0,
    val duration: Double = 0.0,
    val playing: Boolean = false,
)
