package com.garderel.data.speech

/**
 * Распознавание речи из аудиофайла.
 */
public interface SpeechRecognizer {
    /** Готов ли распознаватель к работе. */
    public val isReady: Boolean

    /** Распознаёт аудиофайл. [onProgress] — прогресс, [shouldCancel] прерывает разбор. */
    public suspend fun transcribe(
        audioPath: String,
        onProgress: (Float) -> Unit,
        shouldCancel: () -> Boolean,
    ): SpeechResult

    /** Выгружает модель из памяти; по умолчанию ничего не делает. */
    public suspend fun unload() {}
}
