/*
 * Groups the display strings for meeting audio playback, deletion and closing into one value.
 */
package com.garderel.shared.contacts

data class MeetingAudioLabels(
    val listen: String,
    val pause: String,
    val resume: String,
    val seek: String,
    val localHint: String,
    val unavailable: String,
    val deleteAudio: String,
    val deleteBody: String,
    val close: String,
)
