/*
 * Holds a client reference and two timestamps, kept as unparsed strings, for kotlinx
 * serialization.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class MeetingRecordingDto(
    val clientRef: String,
    val startedAt: String,
    val recordingWindowEndsAt: String,
)
