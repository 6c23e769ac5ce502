package com.garderel.data.speech

/**
 * No-op [SpeechRecognizer]: it reports not-ready and returns an empty result
 * with an error, so the meeting pipeline treats it as "model not provisioned"
 * rather than crashing.
 */
object NoOpSpeechRecognizer : SpeechRecognizer {
    override val isReady: Boolean get() = false

    /**
     * Returns at once without calling onProgress or shouldCancel; the error code marks speech as
     * unavailable.
     */
    override suspend fun transcribe(
        audioPath: String,
        onProgress: (Float) -> Unit,
        shouldCancel: () -> Boolean,
    ): SpeechResult =
        SpeechResult("", false, 0.0, "speech_unavailable")
}
