package com.garderel.shared.speech

import com.garderel.data.speech.MeetingPipeline
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Gives platform code access to the [MeetingPipeline] and the meeting
 * notification labels.
 */
object SpeechBridge {

    /**
     * SupervisorJob keeps one failed drain from cancelling the scope for later drains.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun pipeline(): MeetingPipeline = KoinPlatform.getKoin().get()

    /** The contact being recorded, or else the one whose capture was interrupted. */
    fun recordingContactId(): String? = pipeline().state.value.let {
        // An active recording wins over an interrupted one; null when neither exists.
        it.recordingContactId ?: it.interruptedContactId
    }

    fun notificationLabels(): SpeechNotificationLabels {
        val resources = KoinPlatform.getKoin().get<ResourceProvider>()
        return SpeechNotificationLabels(
            channel = resources.string(AppString.MeetingServiceChannel),
            recording = resources.string(AppString.MeetingServiceRecording),
            transcribing = resources.string(AppString.MeetingServiceTranscribing),
            audioLocal = resources.string(AppString.MeetingServiceLocal),
            transcriptPending = resources.string(AppString.MeetingServicePending),
        )
    }

    /** Drains the pipeline in the background, then calls [onFinished]. */
    fun drain(onFinished: () -> Unit = {}) {
        // Resolved on the caller's thread before launching. onFinished then runs on a Default
        // dispatcher thread, and is skipped if drain throws.
        val meetingPipeline = pipeline()
        scope.launch {
            meetingPipeline.drain()
            onFinished()
        }
    }
}
