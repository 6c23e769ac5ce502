package com.garderel.data.speech

import kotlinx.datetime.Instant

/** Whether a recording's capture deadline has already passed. A deadline
 *  that cannot be parsed counts as expired; no deadline never expires. */
internal fun meetingRecordingExpired(
    deadline: String?,
    nowMillis: Long,
): Boolean = deadline?.let { value ->
    runCatching { Instant.parse(value).toEpochMilliseconds() <= nowMillis }
        .getOrDefault(true)
} ?: false
