/*
 * The contract for sending a recorded meeting. startRecording registers a recording under a
 * contact, and create submits its transcript. Both calls take a clientRef.
 */
package com.garderel.data

import com.garderel.data.dto.MeetingDto
import com.garderel.data.dto.MeetingRecordingDto

/** Контракт отправки записи встречи. */
interface MeetingSender {
    suspend fun create(
        contactId: String,
        transcript: String,
        startedAt: String,
        durationSeconds: Int,
        clientRef: String,
        recordedByUserId: String,
    ): MeetingDto

    suspend fun startRecording(contactId: String, clientRef: String): MeetingRecordingDto
}
