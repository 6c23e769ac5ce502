/*
 * Wraps one MediaPlayer at a time behind AudioPlayer. load releases any previous player and
 * prepares a new one on the IO dispatcher, and each later call acts on the current player or does
 * nothing when none is loaded.
 */
package com.garderel.android.speech

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.garderel.data.speech.AudioPlayer
import com.garderel.data.speech.AudioPosition
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plays a recorded meeting file with the platform [MediaPlayer]; positions are seconds. */
class AndroidAudioPlayer(private val context: Context) : AudioPlayer {
    private var player: MediaPlayer? = null

    override suspend fun load(path: String) = withContext(Dispatchers.IO) {
        stop()
        player = MediaPlayer().apply {
            try {
                setDataSource(context, Uri.fromFile(File(path)))
                prepare()
            } catch (e: Throwable) {
                release()
                throw e
            }
        }
    }

    override suspend fun play() { player?.start() }

    override suspend fun pause() { player?.takeIf { it.isPlaying }?.pause() }

    override suspend fun stop() {
        player?.release()
        player = null
    }

    /**
     * Seconds become whole milliseconds, so 1.5 seeks to 1500 ms.
     */
    override suspend fun seek(seconds: Double) { player?.seekTo((seconds * 1000).toInt()) }

    override suspend fun position(): AudioPosition = player?.let {
        AudioPosition(it.currentPosition / 1000.0, it.duration / 1000.0, it.isPlaying)
    } ?: AudioPosition()
}
