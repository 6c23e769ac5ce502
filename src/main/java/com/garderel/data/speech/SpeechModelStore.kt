/*
 * Tracks whether the speech-recognition model files on disk match the server's manifest, and
 * downloads or deletes them. refresh fetches the manifest through the cache, checks each listed
 * file locally, and sets state to Ready, Missing, Failed or Unknown. download repeats that check
 * and then fetches the missing files, reporting byte-based progress. download, remove, refresh's
 * comparison step and the idle cleanup all run under downloadMutex, so these on-disk changes never
 * overlap. After a package is verified, older files are pruned through modelUsage.whenIdle; if
 * that does not report Removed, cleanupPending stays set and the init collector retries once
 * recognition goes idle.
 */
package com.garderel.data.speech

import com.garderel.data.FreshCache
import com.garderel.data.Logger
import com.garderel.data.GarderelApi
import com.garderel.data.dto.SttManifestDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Состояние голосовых моделей и их скачивание. Хранит манифест модели и проверяет
 * установленную локальную версию.
 */
class SpeechModelStore(
    private val api: GarderelApi,
    internal val downloader: ModelDownloader,
    private val logger: Logger,
    private val fresh: FreshCache = FreshCache(),
    private val modelUsage: SpeechModelUsage = SpeechModelUsage(),
    internal val recognizer: com.garderel.data.speech.SpeechRecognizer = NoOpSpeechRecognizer,
) {
    /**
     * Stays Unknown until a refresh or download reaches a verdict.
     */
    private val _state = MutableStateFlow<SpeechModelsState>(SpeechModelsState.Unknown)
    val state: StateFlow<SpeechModelsState> = _state.asStateFlow()

    /**
     * Holds versions, sizes and the checking, removing and offline flags. Every write goes through
     * update with copy, so each writer changes only its own fields.
     */
    private val _info = MutableStateFlow(SpeechModelInfo())
    val info: StateFlow<SpeechModelInfo> = _info.asStateFlow()

    /** Идёт ли распознавание прямо сейчас — чтобы удалять модель только из простоя. */
    val inUse: StateFlow<Boolean> = modelUsage.inUse

    /**
     * The last manifest that passed validManifest. A failed or invalid fetch leaves the previous
     * value in place.
     */
    internal var manifest: SttManifestDto? = null
    /**
     * True when pruning after verification did not return ModelRemoval.Removed. The idle collector
     * in init uses it to retry.
     */
    internal var cleanupPending = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * refresh and remove take this lock with tryLock and give up if it is held. download and the
     * idle cleanup wait for it with withLock.
     */
    internal val downloadMutex = Mutex()
    /**
     * Taken with tryLock, so a refresh started while another is running returns at once instead of
     * queuing.
     */
    private val refreshMutex = Mutex()
    /**
     * Lets startDownload ignore calls while an earlier download job is still active.
     */
    private var downloadJob: Job? = null

    init {
        scope.launch {
            // drop(1) skips the value a StateFlow emits on subscription, so only later changes
            // trigger a retry. Of those, only transitions to idle (false) go on.
            modelUsage.inUse.drop(1).collect { active ->
                if (active) return@collect
                downloadMutex.withLock {
                    val available = manifest
                    // Cleanup runs only when a retry is pending, the package is Ready and a
                    // manifest is known.
                    if (!cleanupPending || _state.value != SpeechModelsState.Ready || available == null) {
                        return@withLock
                    }
                    // Every file is checked again before pruning, because a download or removal
                    // may have changed the directory since the flag was set.
                    val verifiedLocally = available.files.all {
                        downloader.isDownloaded(available.version, it.name, it.sizeBytes, it.sha256)
                    }
                    if (verifiedLocally) {
                        pruneVerifiedPackage(available)
                        updateLocalInfo()
                    }
                }
            }
        }
    }

    /**
     * Reads version, presence and size straight from the downloader, so info reflects the disk at
     * the moment of the call.
     */
    private fun updateLocalInfo() {
        _info.update {
            it.copy(
                installedVersion = downloader.installedVersion(),
                hasModels = downloader.hasAnyModels(),
                storedBytes = downloader.storedBytes(),
            )
        }
    }

    /** Загружает манифест (через кэш) и принимает его, только если он прошёл проверку. */
    private suspend fun fetchManifest(force: Boolean = false): SttManifestDto? = try {
        // A manifest that fails validManifest is treated like a failed fetch and yields null. Any
        // non-cancellation exception also ends as null, and callers read null as "server
        // unavailable".
        val available = fresh.get(MANIFEST_KEY, force) { api.sttManifest() }
            .takeIf { validManifest(it) }
        if (available != null) {
            manifest = available
            _info.update {
                it.copy(
                    availableVersion = available.version,
                    downloadBytes = available.files.sumOf { f -> f.downloadSizeBytes },
                    offline = false,
                )
            }
        }
        available
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** Явная очистка локально скачанных моделей. Во время скачивания возвращает [ModelRemoval.Busy]. */
    suspend fun remove(): ModelRemoval = withContext(Dispatchers.Default) {
        // Fails fast with Busy while a download, a refresh's comparison or an idle cleanup holds
        // the lock.
        if (!downloadMutex.tryLock()) return@withContext ModelRemoval.Busy
        _info.update { it.copy(removing = true) }
        try {
            modelUsage.whenIdle {
                recognizer.unload()
                val removed = downloader.removeAll()
                updateLocalInfo()
                if (removed) {
                    // After a successful removal, state returns to Missing with the full download
                    // size of the known manifest. With no manifest it returns to Unknown.
                    _state.value = manifest?.let {
                        SpeechModelsState.Missing(it.version, it.files.sumOf { f -> f.downloadSizeBytes })
                    } ?: SpeechModelsState.Unknown
                }
                removed
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Info is refreshed so it shows whatever files remain after the failure.
            updateLocalInfo()
            ModelRemoval.Failed
        } finally {
            _info.update { it.copy(removing = false) }
            // This point is only reached after tryLock succeeded at the top, so the lock released
            // here is the one this call took.
            downloadMutex.unlock()
        }
    }

    internal suspend fun pruneVerifiedPackage(available: SttManifestDto) {
        // Prunes only when the recorded installed version equals the manifest's version.
        if (downloader.installedVersion() != available.version) return
        try {
            // If whenIdle returns anything but Removed, the flag is set and the init collector
            // retries later. If it throws, the flag keeps its previous value.
            cleanupPending = modelUsage.whenIdle {
                recognizer.unload()
                downloader.pruneUnused(available.version, available.files.map { it.name }.toSet())
            } != ModelRemoval.Removed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w(TAG, e) { "Не удалось очистить старые модели" }
        }
    }

    fun modelsDir(): String? = downloader.modelsDir()

    /** Тянет манифест моделей и сверяет с локально сохранённой версией. */
    suspend fun refresh(force: Boolean = false) {
        withContext(Dispatchers.Default) {
            // Skips the refresh while a download holds the lock. That lock is tested again after
            // the network fetch, because a download may start in between.
            if (downloadMutex.isLocked) return@withContext
            if (!refreshMutex.tryLock()) return@withContext
            try {
                updateLocalInfo()
                _info.update { it.copy(checking = true) }
                val available = fetchManifest(force)
                // If a download or removal took the lock during the fetch, refresh leaves state
                // unchanged. Only the checking flag is reset, in the outer finally.
                if (!downloadMutex.tryLock()) return@withContext
                try {
                    if (available == null) {
                        // Сервер недоступен: если модели уже лежат локально — это готово к работе.
                        _state.value = if (downloader.hasAnyModels()) SpeechModelsState.Ready
                                       else SpeechModelsState.Unknown
                        _info.update { it.copy(offline = true) }
                    } else {
                        val missing = available.files.filterNot {
                            downloader.isDownloaded(available.version, it.name, it.sizeBytes, it.sha256)
                        }
                        val installed = downloader.installedVersion()
                        _state.value = when {
                            missing.isEmpty() -> {
                                // All files are present but the recorded version differs, so the
                                // new version is written. If that write fails, state becomes
                                // Failed rather than Ready.
                                val aligned = if (installed == available.version) true
                                else downloader.setInstalledVersion(available.version)
                                if (aligned) SpeechModelsState.Ready else SpeechModelsState.Failed
                            }
                            else -> SpeechModelsState.Missing(
                                available.version, missing.sumOf { it.downloadSizeBytes }, downloader.hasAnyModels() && installed != available.version,
                            )
                        }
                        // Pruning follows only a Ready verdict, so files are never removed while
                        // the new package is incomplete.
                        if (_state.value == SpeechModelsState.Ready) {
                            pruneVerifiedPackage(available)
                        }
                    }
                } finally {
                    updateLocalInfo()
                    downloadMutex.unlock()
                }
            } finally {
                _info.update { it.copy(checking = false) }
                refreshMutex.unlock()
            }
        }
    }

    /** Скачивание вне lifecycle экрана/сервиса, в собственном scope хранилища. */
    fun startDownload(onFinished: () -> Unit = {}) {
        // onFinished runs after download returns, whether the download succeeded or failed.
        if (downloadJob?.isActive == true) return
        downloadJob = scope.launch {
            download()
            onFinished()
        }
    }

    /** Скачивает недостающие файлы модели; отдаёт прогресс [onProgress] 0…1. */
    suspend fun download(onProgress: (Float) -> Unit = {}): Boolean =
        withContext(Dispatchers.Default) {
        // Unlike refresh and remove, download waits for the lock instead of returning early.
        downloadMutex.withLock {
            try {
                downloadLocked(onProgress)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w(TAG, e) { "Не удалось скачать модель" }
                // Any non-cancellation failure ends in state Failed with result false. Info is
                // still refreshed in finally.
                _state.value = SpeechModelsState.Failed
                false
            } finally {
                updateLocalInfo()
            }
        }
    }

    private suspend fun downloadLocked(onProgress: (Float) -> Unit): Boolean {
        // Downloading(0) is shown before the manifest request, so observers see activity right
        // away.
        _state.value = SpeechModelsState.Downloading(0f)
        // force = true is passed through to the cache for this fetch.
        val available = fetchManifest(force = true)
        if (available == null) {
            _state.value = SpeechModelsState.Failed
            return false
        }
        val missing = available.files.filterNot {
            downloader.isDownloaded(available.version, it.name, it.sizeBytes, it.sha256)
        }
        if (missing.isEmpty()) {
            // Nothing is missing, so only the installed version is recorded. Its success decides
            // between Ready and Failed.
            val aligned = downloader.setInstalledVersion(available.version)
            _state.value = if (aligned) SpeechModelsState.Ready else SpeechModelsState.Failed
            if (aligned) {
                pruneVerifiedPackage(available)
            }
            return aligned
        }
        // Progress counts transfer bytes (downloadSizeBytes). Example: missing files of 300 and
        // 700 bytes give a total of 1000, and 50 bytes into the second file the fraction is
        // (300+50)/1000 = 0.35. coerceAtLeast(1) keeps the divisor from being zero.
        val totalBytes = missing.sumOf { it.downloadSizeBytes }.coerceAtLeast(1L)
        var doneBytes = 0L
        _state.value = SpeechModelsState.Downloading(0f)

        for (file in missing) {
            val ok = downloader.download(
                version = available.version,
                url = api.sttFileUrl(file.url),
                name = file.name,
                expectedSize = file.sizeBytes,
                downloadSize = file.downloadSizeBytes,
                sha256 = file.sha256,
            ) { fileBytes ->
                val fraction = ((doneBytes + fileBytes).toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                _state.value = SpeechModelsState.Downloading(fraction)
                onProgress(fraction)
            }
            // The first file that fails ends the loop; later files are not attempted and state
            // becomes Failed.
            if (!ok) {
                logger.w(TAG) { "Модель ${file.name} не докачалась" }
                _state.value = SpeechModelsState.Failed
                return false
            }
            // doneBytes advances only after a file finishes, so the callback adds only the current
            // file's bytes to it.
            doneBytes += file.downloadSizeBytes
        }

        // Every file in the manifest is checked again, not just the downloaded ones, before the
        // version is recorded.
        val verified = available.files.all {
            downloader.isDownloaded(available.version, it.name, it.sizeBytes, it.sha256)
        }
        val installed = verified && downloader.setInstalledVersion(available.version)
        _state.value = if (installed) SpeechModelsState.Ready else SpeechModelsState.Failed
        if (installed) {
            pruneVerifiedPackage(available)
        }
        return installed
    }

    private fun validManifest(value: SttManifestDto): Boolean {
        if (!SpeechModelProfiles.validVersion(value.version)) return false
        // Duplicate file names are rejected, since files are looked up and pruned by name.
        if (value.files.map { it.name }.distinct().size != value.files.size) return false
        if (value.files.any {
                !SpeechModelProfiles.validFileName(it.name) ||
                    it.sizeBytes <= 0L ||
                    it.downloadSizeBytes <= 0L ||
                    !it.sha256.matches(Regex("[a-fA-F0-9]{64}"))
            }
        ) {
            return false
        }
        val profile = SpeechModelProfiles.forVersion(value.version)
        // Every file name the version's profile requires must appear in the manifest.
        return profile.requiredFiles.all { required -> value.files.any { it.name == required } }
    }

    private companion object {
        const val TAG = "SpeechModelStore"
        /**
         * Cache key under which fresh stores the manifest.
         */
        const val MANIFEST_KEY = "stt.manifest.auto.v2"
    }
}
