package com.garderel.data.speech

/** Audio player for builds without playback: loading fails, other calls do nothing. */
object NoOpAudioPlayer : AudioPlayer {
    /**
     * Throws IllegalStateException, so callers must handle load failure; playback calls afterwards
     * do nothing.
     */
    override suspend fun load(path: String): Unit =
        error("Audio playback is unavailable")

    override suspend fun play() {}

    override suspend fun pause() {}

    override suspend fun seek(seconds: Double) {}

    override suspend fun stop() {}

    override suspend fun position(): AudioPosition = AudioPosition()
}
