/*
 * Holds the five strings for the meeting-service notification and its channel.
 */
package com.garderel.shared.speech

data class SpeechNotificationLabels(
    val channel: String,
    val recording: String,
    val transcribing: String,
    val audioLocal: String,
    val transcriptPending: String,
)
