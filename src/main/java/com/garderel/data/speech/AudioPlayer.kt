package com.garderel.data.speech

/**
 * Platform audio player. Positions/durations are seconds.
 */
interface AudioPlayer {
    suspend fun load(path: String)
    suspend fun play()
    suspend fun pause()
    suspend fun stop()
    suspend fun seek(seconds: Double)
    /**
     * Snapshot of playback state; no callbacks exist, so callers poll this.
     */
    suspend fun position(): AudioPosition
}
