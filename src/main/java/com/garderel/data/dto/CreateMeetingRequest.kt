/*
 * Serializable request body holding a meeting transcript; every field except the transcript has a
 * default value.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateMeetingRequest(
    val transcript: String,
    val startedAt: String? = null,
    val durationSeconds: Int = 0,
    val clientRef: String? = null,
    val recordedByUserId: String? = null,
)
