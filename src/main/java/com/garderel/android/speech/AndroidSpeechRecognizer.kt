/*
 * Runs on-device speech recognition over WAV files, building a Transcriber from the model
 * directory that ModelDownloader reports. transcribe holds a mutex for the whole call, starts
 * MeetingService, gets the engine through engine(), relays progress and cancellation through a
 * listener, and in its finally block releases the models, clears the cached engine and stops the
 * service. unload takes the same mutex to release models outside a transcription. isReady and
 * engine() both require every file of the profile chosen from the directory name to be non-empty,
 * and a native load failure recorded in libraryBroken disables both.
 */
package com.garderel.android.speech

import android.content.Context
import com.garderel.data.Logger
import com.garderel.data.speech.ModelDownloader
import com.garderel.data.speech.SpeechModelProfiles
import com.garderel.data.speech.SpeechRecognizer
import com.garderel.data.speech.SpeechResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tech.selbemex.transcriber.Transcriber
import tech.selbemex.transcriber.TranscriberConfig
import tech.selbemex.transcriber.TranscriptSegment
import tech.selbemex.transcriber.TranscriptionListener

/**
 * Распознавание речи на устройстве через движок [Transcriber].
 *
 * На время транскрипции запускается [MeetingService], отмена опрашивается
 * через `shouldCancel`. После завершения ресурсы модели выгружаются, чтобы
 * сразу вернуть память.
 */
class AndroidSpeechRecognizer(
    private val context: Context,
    private val downloader: ModelDownloader,
    private val logger: Logger,
) : SpeechRecognizer {

    /**
     * Held across all of transcribe and unload, so one cannot release models while the other is
     * mid-call.
     */
    private val transcriptionMutex = Mutex()
    /**
     * Set and cleared together with engineDirectory; the pair records which model directory the
     * live engine was built from.
     */
    private var transcriber: Transcriber? = null
    private var engineDirectory: String? = null

    // Нативная библиотека не загрузилась: больше не пытаемся поднять движок
    // до перезапуска процесса.
    @Volatile
    private var libraryBroken: Boolean = false

    override suspend fun unload() {
        withContext(Dispatchers.Default) {
            transcriptionMutex.withLock {
                transcriber?.releaseModels()
                transcriber = null
                engineDirectory = null
            }
        }
    }

    /**
     * File.length() is 0 for a missing file, so this is false when any required file is absent or
     * empty; the profile is picked by the last path segment of the models directory.
     */
    override val isReady: Boolean get() {
        if (libraryBroken) return false
        val dir = File(downloader.modelsDir())
        return SpeechModelProfiles.forVersion(dir.name).requiredFiles.all { File(dir, it).length() > 0L }
    }

    @Suppress("TooGenericExceptionCaught")
    override suspend fun transcribe(
        audioPath: String,
        onProgress: (Float) -> Unit,
        shouldCancel: () -> Boolean,
    ): SpeechResult = withContext(Dispatchers.Default) {
        // Исключаем параллельное распознавание.
        transcriptionMutex.withLock {
            // Started before the engine is built, so the service also covers model loading; the
            // matching stop is in the finally block and runs on every exit, including the early
            // unavailable return.
            MeetingService.start(context, "transcribing")
            try {
                val engine = engine()
                    ?: return@withContext SpeechResult(
                        text = "",
                        completed = false,
                        audioSeconds = 0.0,
                        errorMessage = "speech_unavailable",
                    )
                val listener = object : TranscriptionListener() {
                    // Progress is the share of chunks processed: 3 of 4 is reported as 0.75.
                    override fun onProgress(chunk: Int, chunkRtf: Float, totalChunks: Int, processedChunks: Int) {
                        // coerceAtLeast(1) avoids dividing by zero: 0 processed of 0 total gives
                        // 0/1 = 0.0.
                        onProgress(processedChunks.toFloat() / totalChunks.coerceAtLeast(1))
                    }
                    // Segments are ignored; only the final text of the result is returned.
                    override fun onSegment(segment: TranscriptSegment) = Unit
                    override fun shouldCancel(): Boolean = shouldCancel.invoke()
                }
                // Any throwable from the engine becomes an incomplete result carrying its message
                // instead of leaving transcribe.
                runCatching {
                    engine.transcribeWavFile(audioPath, listener, 0)
                }.fold(
                    onSuccess = { result ->
                        SpeechResult(
                            text = result.text,
                            completed = result.completed,
                            audioSeconds = result.audioSeconds,
                            errorMessage = result.errorMessage,
                        )
                    },
                    onFailure = { cause ->
                        logger.w(TAG, cause) { "Расшифровка сорвалась" }
                        SpeechResult(
                            text = "",
                            completed = false,
                            audioSeconds = 0.0,
                            errorMessage = cause.message,
                        )
                    },
                )
            } finally {
                // Nested try/finally: even if releaseModels throws, the fields are cleared and the
                // service is stopped.
                try {
                    transcriber?.releaseModels()
                } finally {
                    transcriber = null
                    engineDirectory = null
                    MeetingService.stop(context, "transcribing")
                }
            }
        }
    }

    /**
     * Модель поднимается лениво при первой транскрипции и живёт
     * только на её время.
     */
    @Synchronized
    @Suppress("TooGenericExceptionCaught")
    private fun engine(): Transcriber? {
        val dir = File(downloader.modelsDir())
        // Reuses the current engine only when it was built from the same absolute directory path.
        if (transcriber != null && engineDirectory == dir.absolutePath) return transcriber
        val profile = SpeechModelProfiles.forVersion(dir.name)
        if (libraryBroken) return null
        // A missing or empty file gives null, which transcribe reports as speech_unavailable.
        if (!profile.requiredFiles.all { File(dir, it).length() > 0L }) return null
        // Drops an engine built for another directory before loading the new one, so two model
        // sets are not held at once.
        transcriber?.releaseModels()
        transcriber = null
        engineDirectory = null
        // Инициализация нативной библиотеки ловит всё, чтобы вернуть null вместо сбоя.
        val loaded = runCatching {
            Transcriber.create(
                TranscriberConfig(
                    dir.absolutePath,
                    profile.modelType,
                    profile.encoder,
                    profile.decoder,
                    profile.joiner,
                    profile.tokens,
                    "silero_vad.onnx",
                    "cpu",
                    0,
                    profile.maxChunkSeconds,
                    profile.decodingMethod,
                    "",
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    "",
                    "",
                    0,
                    false,
                ),
            )
        }.onFailure { cause ->
            // Запоминаем только сбои загрузки нативной части, чтобы не дёргать JNI повторно.
            libraryBroken = cause is UnsatisfiedLinkError || cause is NoClassDefFoundError
            // The assignment above overwrites the flag, so any other exception type leaves it
            // false and the next call tries again.
            logger.w(TAG, cause) { "Движок распознавания не поднялся" }
        }.getOrNull() ?: return null
        // Stored with its directory path so the reuse check at the top of this method can match
        // it.
        transcriber = loaded
        engineDirectory = dir.absolutePath
        return loaded
    }

    private companion object {
        /**
         * Tag for both warnings this class logs.
         */
        const val TAG = "AndroidSpeechRecognizer"
    }
}
