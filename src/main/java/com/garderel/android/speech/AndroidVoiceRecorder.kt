/*
 * Records microphone PCM into WAV files under the app's meetings directory and repairs their
 * headers afterwards. start creates a new file and resume reopens an existing one; both call
 * begin, which opens an AudioRecord, calls MeetingService.start, and spawns a thread that appends
 * audio and periodically rewrites the header. Callers on other threads poll the volatile running,
 * samples, level and bars fields, which only the capture thread updates while recording. stop or
 * cancel clears running, stops the AudioRecord, joins the thread and releases it, in that order.
 * recoverDuration trims a file to whole samples and rewrites its header so an interrupted file
 * gets a correct length.
 */
package com.garderel.android.speech

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.garderel.data.speech.VoiceRecorder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures microphone audio into a standard mono 16 kHz 16-bit WAV file whose
 * header is kept valid throughout capture, so an interrupted meeting can be
 * recovered up to the last flushed 5-second checkpoint. The AudioRecord read
 * loop publishes peak amplitude and spectrum bars for live display.
 */
class AndroidVoiceRecorder(private val context: Context) : VoiceRecorder {

    private var record: AudioRecord? = null

    private var file: File? = null

    private var thread: Thread? = null

    /**
     * Cleared by stop, cancel or the capture thread itself; the read loop exits when it sees
     * false.
     */
    @Volatile
    private var running = false

    /**
     * Count of 16-bit samples written so far, including those already in a resumed file.
     */
    @Volatile
    private var samples = 0L

    @Volatile
    private var level = 0f

    /**
     * Replaced with a new array on each read, never mutated in place, so spectrum returns whole
     * arrays.
     */
    @Volatile
    private var bars = FloatArray(BAR_COUNT)

    override fun isRecording(): Boolean = running

    override fun elapsedSeconds(): Double = samples / SAMPLE_RATE.toDouble()

    override fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Only reports the current grant; it never prompts.
     */
    override suspend fun requestPermission(): Boolean = hasPermission()

    override suspend fun start(): String = withContext(Dispatchers.IO) {
        // A second start returns the active file's path instead of opening another recorder.
        if (running) return@withContext file?.absolutePath.orEmpty()
        // An empty string is the failure result, also used when begin returns false.
        if (!hasPermission()) return@withContext ""
        val dir = File(context.filesDir, MEETINGS_DIR).apply { mkdirs() }
        val target = File(dir, "meeting-${UUID.randomUUID()}.wav")
        // Writing a zero-length header first keeps the file a valid WAV even if capture ends at
        // once.
        writeWavHeader(target, dataLength = 0)
        try {
            if (!begin(target, existingBytes = 0)) {
                target.delete()
                return@withContext ""
            }
            target.absolutePath
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    override suspend fun resume(path: String): Boolean = withContext(Dispatchers.IO) {
        if (running || !hasPermission()) return@withContext false
        val target = File(path)
        if (!target.exists()) return@withContext false
        // A file with under two data bytes, or one recoverDuration fails on, is cut back to a bare
        // header and recorded afresh.
        if (recoverDuration(path) <= 0.0) {
            RandomAccessFile(target, "rw").use { it.setLength(WAV_HEADER_BYTES.toLong()) }
            writeWavHeader(target, dataLength = 0)
        }
        // Existing data bytes become the append offset; a 160,044-byte file gives 160,000 bytes,
        // 80,000 samples, 5 s.
        val data = (target.length() - WAV_HEADER_BYTES).coerceAtLeast(0)
        begin(target, data)
    }

    private fun begin(target: File, existingBytes: Long): Boolean {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is at least 65,536 bytes, about 2 s of audio at 32,000 bytes per second.
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer, 65_536),
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            return false
        }
        try {
            // If starting fails, the recorder is released and the service stopped before
            // rethrowing, and start's catch then deletes the new file.
            MeetingService.start(context, "recording")
            audioRecord.startRecording()
            check(audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        } catch (error: Exception) {
            audioRecord.release()
            MeetingService.stop(context, "recording")
            throw error
        }
        record = audioRecord
        file = target
        // Seeding samples from the existing data lets elapsedSeconds continue from the resumed
        // length.
        samples = existingBytes / BYTES_PER_SAMPLE
        running = true
        thread = Thread {
            var writtenBytes = existingBytes
            try {
                // 2,048 bytes is 1,024 samples, 64 ms per read.
                val buffer = ByteArray(2048)
                RandomAccessFile(target, "rw").use { raf ->
                    raf.seek(WAV_HEADER_BYTES + writtenBytes)
                    // Checkpoints come every 160,000 bytes; reads are not aligned to that, so each
                    // next one is measured from the actual written count.
                    var nextCheckpoint = writtenBytes + CHECKPOINT_BYTES
                    try {
                        while (running) {
                            val read = audioRecord.read(buffer, 0, buffer.size)
                            if (read > 0) {
                                raf.write(buffer, 0, read)
                                writtenBytes += read
                                samples = writtenBytes / BYTES_PER_SAMPLE
                                level = peakOf(buffer, read)
                                bars = Fft.bars(buffer, read)
                                if (writtenBytes >= nextCheckpoint) {
                                    checkpoint(raf, writtenBytes)
                                    nextCheckpoint = writtenBytes + CHECKPOINT_BYTES
                                }
                            } else if (read < 0) break
                        }
                    } finally {
                        // Runs on every exit, including stop and exceptions, so the header always
                        // ends matching the bytes written.
                        checkpoint(raf, writtenBytes)
                    }
                }
            } catch (error: Exception) {
                Log.w("GarderelRecorder", "Audio capture interrupted", error)
            } finally {
                // Cleared even after a failure so isRecording reports false once capture dies.
                running = false
            }
            samples = writtenBytes / BYTES_PER_SAMPLE
        }.apply { start() }
        return true
    }

    override suspend fun stop(): Double = withContext(Dispatchers.IO) {
        // Clearing running and stopping the recorder unblocks read; joining waits for the final
        // checkpoint before the duration is taken.
        running = false
        record?.runCatching { stop() }
        thread?.join()
        thread = null
        record?.release()
        record = null
        level = 0f
        bars = FloatArray(BAR_COUNT)
        MeetingService.stop(context, "recording")
        samples / SAMPLE_RATE.toDouble()
    }

    /**
     * Non-suspending variant of stop that swallows join failures and returns no duration.
     */
    override fun cancel() {
        MeetingService.stop(context, "recording")
        running = false
        record?.runCatching { stop() }
        thread?.runCatching { join() }
        thread = null
        record?.release()
        record = null
    }

    override fun deleteFile(path: String) {
        val target = resolvePath(path)
        runCatching { File(target).delete() }
        // Also removes a sibling file named by appending ".continuation.wav" to the resolved path.
        runCatching { File("$target.continuation.wav").delete() }
    }

    /**
     * When the path does not exist, only its file name is kept and looked up in the meetings
     * directory; that result may not exist either.
     */
    override fun resolvePath(path: String): String {
        val target = File(path)
        if (target.exists()) return target.absolutePath
        return File(File(context.filesDir, MEETINGS_DIR), target.name).absolutePath
    }

    override fun fileExists(path: String): Boolean {
        if (path.isBlank()) return false
        return File(resolvePath(path)).isFile
    }

    /**
     * Example: 44 + 32,001 bytes gives 32,001 data bytes, trimmed to 32,000, file cut to 32,044,
     * duration 1.0 s; any exception yields 0.0.
     */
    override fun recoverDuration(path: String): Double = runCatching {
        val target = File(resolvePath(path))
        val dataLength = (target.length() - WAV_HEADER_BYTES).coerceAtLeast(0)
        if (dataLength < BYTES_PER_SAMPLE) return@runCatching 0.0
        val validLength = dataLength - dataLength % BYTES_PER_SAMPLE
        RandomAccessFile(target, "rw").use { raf ->
            val targetFileLength = WAV_HEADER_BYTES + validLength
            if (raf.length() != targetFileLength) raf.setLength(targetFileLength)
            writeWavHeader(raf, validLength)
            raf.fd.sync()
        }
        validLength / BYTES_PER_SECOND.toDouble()
    }.getOrDefault(0.0)

    override fun level(): Float = level

    override fun spectrum(): FloatArray = bars

    /**
     * Checks every 256th sample (every 512 bytes) from offset 0, so a 2,048-byte buffer tests four
     * samples; dividing by 32,768 maps the extremes to 1.0.
     */
    private fun peakOf(buffer: ByteArray, length: Int): Float {
        var peak = 0
        var index = 0
        while (index + 1 < length) {
            // Rebuilds a little-endian signed 16-bit sample from its low and high bytes.
            val value = ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xff)).toShort()
            val magnitude = kotlin.math.abs(value.toInt())
            if (magnitude > peak) peak = magnitude
            index += 512
        }
        return (peak / 32768f).coerceIn(0f, 1f)
    }

    private fun writeWavHeader(target: File, dataLength: Long): Unit =
        RandomAccessFile(target, "rw").use { writeWavHeader(it, dataLength) }

    @Throws(IOException::class)
    private fun checkpoint(raf: RandomAccessFile, dataLength: Long) {
        // Rewriting the header moves the file pointer to 0, so it is moved back to the data end;
        // sync pushes everything to storage for crash recovery.
        writeWavHeader(raf, dataLength)
        raf.seek(WAV_HEADER_BYTES + dataLength)
        raf.fd.sync()
    }

    private fun writeWavHeader(raf: RandomAccessFile, dataLength: Long) {
        val header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        // RIFF size is the whole file minus the 8-byte RIFF id and size field: 44 - 8 + data.
        header.putInt((36 + dataLength).toInt())
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(16)
        header.putShort(1)            // PCM
        header.putShort(1)            // mono
        header.putInt(SAMPLE_RATE)
        // 16,000 × 2 gives 32,000 bytes per second.
        header.putInt(SAMPLE_RATE * BYTES_PER_SAMPLE.toInt())   // byte rate
        header.putShort(BYTES_PER_SAMPLE.toShort()) // block align
        header.putShort(16)           // bits per sample
        header.put("data".toByteArray())
        header.putInt(dataLength.toInt())
        raf.seek(0)
        raf.write(header.array())
    }

    private companion object {
        const val MEETINGS_DIR = "meetings"
        const val SAMPLE_RATE = 16_000
        const val WAV_HEADER_BYTES = 44
        const val BYTES_PER_SAMPLE = 2L
        const val BYTES_PER_SECOND = SAMPLE_RATE * BYTES_PER_SAMPLE
        const val CHECKPOINT_SECONDS = 5L
        /**
         * 32,000 × 5 gives 160,000 bytes between checkpoints.
         */
        const val CHECKPOINT_BYTES = BYTES_PER_SECOND * CHECKPOINT_SECONDS
        const val BAR_COUNT = 28
    }
}
