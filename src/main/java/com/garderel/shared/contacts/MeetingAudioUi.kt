/*
 * Maps playback state to the UI audio state. Progress is seconds over duration clamped to 0–1, or
 * 0 when duration is not positive.
 */
package com.garderel.shared.contacts

import com.garderel.data.speech.MeetingPlaybackState
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.padStart

fun MeetingPlaybackState.toUi(): MeetingAudioUiState =
    MeetingAudioUiState(
        audioId = localMeetingId,
        playing = playing,
        progress = if (duration > 0) (seconds / duration).toFloat().coerceIn(0f, 1f) else 0f,
        positionLabel = seconds.audioTime(),
        durationLabel = duration.audioTime(),
    )

/**
 * Drops the fraction and clamps negatives to 0 before formatting as m:ss, so 125.7 gives "2:05".
 */
private fun Double.audioTime(): String {
    val total = toInt().coerceAtLeast(0)
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
