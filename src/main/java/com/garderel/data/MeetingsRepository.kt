package com.garderel.data

import com.garderel.data.dto.MeetingDto
import com.garderel.data.dto.MeetingRecordingDto

/** Репозиторий встреч: запись, отправка, список и повторная обработка. */
class MeetingsRepository(private val api: GarderelApi) : MeetingSender {
    /** Заводит запись встречи под контактом при старте диктовки. */
    override suspend fun startRecording(contactId: String, clientRef: String): MeetingRecordingDto =
        api.startMeetingRecording(contactId, clientRef)

    /** Отправка встречи. */
    override suspend fun create(
        contactId: String,
        transcript: String,
        startedAt: String,
        durationSeconds: Int,
        clientRef: String,
        recordedByUserId: String,
    ): MeetingDto = api.createMeeting(contactId, transcript, startedAt, durationSeconds, clientRef, recordedByUserId)

    /** Список встреч по контакту. */
    suspend fun list(contactId: String): List<MeetingDto> = api.meetings(contactId)

    /** Повторная обработка встречи. */
    suspend fun retry(meetingId: String): MeetingDto = api.retryMeeting(meetingId)
}
