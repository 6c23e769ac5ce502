/*
 * Serializable payload holding one required clientRef string, with no default value.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class StartMeetingRecordingRequest(
    val clientRef: String,
)
