package com.garderel.data.speech

/** Запись голоса в файл и разрешение на микрофон. */
public interface VoiceRecorder {
    public fun isRecording(): Boolean

    /** Текущий уровень громкости. */
    public fun level(): Float

    /** Спектр голоса для визуализации во время записи. */
    public fun spectrum(): FloatArray

    /** Прошедшие секунды записи. */
    public fun elapsedSeconds(): Double

    /** Восстанавливает длительность записи по файлу. */
    public fun recoverDuration(path: String): Double

    /**
     * Synchronous check; requestPermission is the suspending call that asks and returns a Boolean.
     */
    public fun hasPermission(): Boolean

    public suspend fun requestPermission(): Boolean

    /** Начинает запись; возвращает путь файла или null. */
    public suspend fun start(): String?

    /** Продолжает запись в файл [path]. */
    public suspend fun resume(path: String): Boolean

    /** Останавливает запись. */
    public suspend fun stop(): Double?

    /** Прерывает запись. */
    public fun cancel()

    /** Разрешает сохранённый путь в текущий абсолютный. */
    public fun resolvePath(path: String): String

    /**
     * Takes a path like the ones start returns; resolvePath turns a stored path into the current
     * absolute one.
     */
    public fun fileExists(path: String): Boolean

    public fun deleteFile(path: String)
}
