/*
 * Implements the voice-recorder contract with no microphone behind it: each query reports idle,
 * silent and empty, permission is always refused, start gives no path, stop gives no duration, and
 * file checks find nothing.
 */
package com.garderel.data.speech

/** No-op [VoiceRecorder]: no microphone, so nothing records and every recording is absent. */
object NoOpVoiceRecorder : VoiceRecorder {
    override fun isRecording(): Boolean = false
    override fun level(): Float = 0f
    /**
     * A zeroed array of SPECTRUM_BARS entries, so callers still get the usual length.
     */
    override fun spectrum(): FloatArray = FloatArray(SPECTRUM_BARS)
    override fun elapsedSeconds(): Double = 0.0
    override fun recoverDuration(path: String): Double = 0.0
    override fun hasPermission(): Boolean = false
    override suspend fun requestPermission(): Boolean = false
    override suspend fun start(): String? = null
    override suspend fun resume(path: String): Boolean = false
    override suspend fun stop(): Double? = null
    override fun cancel() = Unit
    override fun resolvePath(path: String): String = path
    override fun fileExists(path: String): Boolean = false
    override fun deleteFile(path: String) = Unit
}
