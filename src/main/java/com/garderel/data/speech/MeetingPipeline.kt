/*
 * Records meetings locally and then, in the background, transcribes the stored audio and sends the
 * transcript to the server, all scoped to the signed-in owner. start or resumeInterrupted captures
 * audio into a queue row at stage recording. stop or finishInterrupted moves that row to recorded,
 * or deletes it when it is shorter than 10 s. drain then walks the owner's unfinished rows,
 * transcribing recorded ones and sending transcribed ones. The actions mutex serializes user
 * actions, clock interrupts and playback, processing keeps drains from overlapping, and owner
 * changes reset the UI, stop playback and save any live recording as interrupted.
 */
package com.garderel.data.speech

import com.garderel.data.Logger
import com.garderel.data.MeetingSender
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.TokenStorage
import com.garderel.data.db.LocalMeeting
import com.garderel.data.dto.MeetingDto
import com.garderel.data.offline.OfflineQueue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant

/**
 * Процесс офлайн-встреч: локальная запись, а затем фоновые транскрибация и отправка на сервер.
 */
class MeetingPipeline(
    private val queue: OfflineQueue,
    private val recorder: VoiceRecorder,
    private val recognizer: SpeechRecognizer,
    private val meetings: MeetingSender,
    private val network: NetworkState,
    private val logger: Logger,
    private val newId: () -> String,
    internal val tokens: TokenStorage,
    private val audio: AudioPlayer,
    private val modelUsage: SpeechModelUsage = SpeechModelUsage(),
) {
    /**
     * SupervisorJob keeps a failing child, such as a drain or a clock loop, from cancelling its
     * siblings; close cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * drain takes this with tryLock, so a drain requested while another runs returns at once
     * instead of waiting.
     */
    private val processing = Mutex()
    /**
     * Serializes every public action, the clock's interrupt handling and playback polling; in the
     * code shown, the helpers ending in Locked are called only while it is held.
     */
    internal val actions = Mutex()

    private val _state = MutableStateFlow(MeetingPipelineState())
    /**
     * The meeting whose audio is being captured right now; it is set after a successful start or
     * resume and cleared by stop, cancel or interruptLocked.
     */
    private var active: LocalMeeting? = null
    private val _elapsed = MutableStateFlow(0)
    private val _playback = MutableStateFlow(MeetingPlaybackState())
    /**
     * The owner whose state is currently shown; reconcileOwner compares against it so the reset
     * runs only when the owner changes.
     */
    private var boundOwner: String? = null
    val state: StateFlow<MeetingPipelineState> = _state.asStateFlow()
    val elapsed: StateFlow<Int> = _elapsed.asStateFlow()
    val playback: StateFlow<MeetingPlaybackState> = _playback.asStateFlow()

    /**
     * Polls the recorder every 250 ms and detects recordings that stopped without the user;
     * playbackClock polls the player the same way.
     */
    private var recordingClock: Job? = null
    private var playbackClock: Job? = null

    companion object {
        private const val TAG = "MeetingPipeline"
        /**
         * A row's stage advances recording → recorded → transcribing → transcribed → sending →
         * sent, and failed steps fall back to recorded or transcribed so a later drain retries
         * them.
         */
        const val STAGE_RECORDING = "recording"
        const val STAGE_RECORDED = "recorded"
        const val STAGE_TRANSCRIBING = "transcribing"
        const val STAGE_TRANSCRIBED = "transcribed"
        const val STAGE_SENDING = "sending"
        const val STAGE_SENT = "sent"
        const val MIN_MEETING_SECONDS = 10.0
    }

    /**
     * Both collectors run in scope, so they live until close cancels it.
     */
    init {
        scope.launch {
            tokens.userId.collect(UserIdCollector(this@MeetingPipeline))
        }
        scope.launch {
            network.quality.collect(NetworkQualityCollector(this@MeetingPipeline))
        }
    }

    /**
     * При смене владельца сбрасывает состояние UI, останавливает воспроизведение, прерывает активную
     * запись и показывает прерванную запись нового владельца.
     */
    internal suspend fun reconcileOwner(owner: String?) {
        // A stale call is ignored: with boundOwner "a" and the token now "b", a late call for "a"
        // returns without touching the state of "b".
        if (owner == boundOwner || owner != tokens.userId.value) return
        _state.value = MeetingPipelineState()
        _elapsed.value = 0
        // Stops playback, then saves any live recording as interrupted under its own ownerId;
        // interruptLocked leaves the UI alone because that owner no longer matches the token.
        stopPlaybackLocked()
        active?.let { interruptLocked(it) }
        boundOwner = owner
        // On sign-out (null) the state stays cleared and nothing is restored.
        if (owner != null) restoreInterruptedLocked(owner)
    }

    fun meetingsOf(contactId: String): List<LocalMeetingItem> =
        queue.localMeetings(contactId).map { it.toItem() }

    fun isCurrentAuthor(userId: String?): Boolean =
        userId != null && userId == tokens.userId.value

    /**
     * Returns null while the meeting is still recording or when its file is gone, so only finished
     * audio on disk is offered for playback.
     */
    fun audioFor(meetingId: String): LocalMeetingItem? {
        val meeting = queue.recordingFor(meetingId) ?: return null
        if (meeting.stage == STAGE_RECORDING || !meeting.hasAudio()) return null
        return meeting.toItem()
    }

    /** Привязывает локальные встречи к автору, подтверждённому сервером. */
    fun bindVerifiedMeetings(meetings: List<MeetingDto>) {
        meetings.forEach { queue.bindVerifiedLegacyMeeting(it.id, it.createdByUserId) }
    }

    /** Начинает новую запись встречи; возвращает false, если запись начать нельзя. */
    suspend fun start(contactId: String): Boolean = actions.withLock {
        // Nothing starts without a signed-in user, and reconciling first clears a previous owner's
        // state before the checks below.
        val owner = tokens.userId.value ?: return false
        reconcileOwner(owner)
        if (active != null) return false
        // Уже есть незавершённая запись владельца — новую не начинаем.
        if (queue.unfinishedMeetings(owner).any { it.stage == STAGE_RECORDING }) return false
        if (!recorder.hasPermission() && !recorder.requestPermission()) return false
        val meetingId = newId()
        // The server draft is created before the microphone starts, and its startedAt becomes the
        // local start time; an exception here leaves no local row.
        val draft = meetings.startRecording(contactId, meetingId)
        // Создание черновика могло завершиться после входа другого пользователя. Старый обработчик
        // не имеет права захватить микрофон и создать для нового владельца локальную запись.
        if (owner != tokens.userId.value) return false
        stopPlaybackLocked()
        val path = recorder.start()
        // A null or blank path means the recorder did not start, so no local row is written.
        if (path.isNullOrBlank()) return false
        // If the row cannot be written, the recorder is stopped before rethrowing, so the
        // microphone is not held by a meeting that has no record.
        try {
            queue.putLocalMeeting(
                id = meetingId,
                contactId = contactId,
                audioPath = path,
                startedAtSeconds = Instant.parse(draft.startedAt).epochSeconds,
                ownerId = owner,
            )
        } catch (t: Exception) {
            recorder.stop()
            throw t
        }
        // active holds the row as it was stored, not the arguments passed above.
        active = queue.localMeeting(meetingId, ownerId = owner)
        // Владелец мог смениться во время старта записи. Новый владелец
        // не должен наследовать встречу, даже если микрофон уже успел захватиться.
        if (owner != tokens.userId.value) {
            active?.let { interruptLocked(it) }
            return false
        }
        _elapsed.value = recorder.elapsedSeconds().toInt()
        _state.value = _state.value.copy(
            recordingMeetingId = meetingId,
            recordingContactId = contactId,
            interruptedMeetingId = null,
            interruptedContactId = null,
            pending = queue.unfinishedMeetings(owner).size,
            lastWasTooShort = false,
        )
        // The clock starts only once the state is published and active is set, because its loop
        // exits as soon as active differs from meetingId.
        startClock(meetingId)
        true
    }

    /** Показывает последнюю прерванную запись владельца, если процесс был убит во время записи. */
    suspend fun restoreInterrupted(contactId: String? = null): Unit = actions.withLock {
        val owner = tokens.userId.value ?: return
        reconcileOwner(owner)
        if (active == null) restoreInterruptedLocked(owner, contactId)
    }

    private fun restoreInterruptedLocked(owner: String, contactId: String? = null) {
        // Picks the newest recording-stage row, optionally for one contact; with rows started at
        // 100 and 200, the one at 200 is shown.
        val meeting = queue.unfinishedMeetings(owner)
            .filter { it.stage == STAGE_RECORDING && (contactId == null || it.contactId == contactId) }
            .maxByOrNull { it.startedAt }
        // With nothing to restore, stale interrupted fields are cleared and pending is refreshed.
        if (meeting == null) {
            _state.value = _state.value.copy(
                interruptedMeetingId = null,
                interruptedContactId = null,
                interruptedSeconds = 0.0,
                pending = queue.unfinishedMeetings(owner).size,
            )
            return
        }
        // The duration is recovered from the file and stored while the stage stays recording, so
        // the UI and a later finish see the real length.
        val path = resolveAudioPath(meeting)
        val duration = recorder.recoverDuration(path)
        queue.updateMeetingDuration(meeting.id, duration, STAGE_RECORDING, owner)
        _state.value = _state.value.copy(
            interruptedMeetingId = meeting.id,
            interruptedContactId = meeting.contactId,
            interruptedSeconds = duration,
            pending = queue.unfinishedMeetings(owner).size,
        )
    }

    /** Возобновляет восстановленную прерванную запись текущего владельца. */
    suspend fun resumeInterrupted(): Boolean = actions.withLock {
        val owner = tokens.userId.value ?: return false
        reconcileOwner(owner)
        if (active != null) return false
        // Only the meeting currently shown as interrupted can be resumed.
        val meetingId = _state.value.interruptedMeetingId ?: return false
        val meeting = queue.localMeeting(meetingId, ownerId = owner) ?: return false
        if (!recorder.hasPermission() && !recorder.requestPermission()) return false
        // The server draft call is repeated with the same id, and its result is not used here.
        meetings.startRecording(meeting.contactId, meetingId)
        if (owner != tokens.userId.value) return false
        stopPlaybackLocked()
        // resume continues the existing file; on failure it returns false and the interrupted
        // state stays as it was.
        if (!recorder.resume(resolveAudioPath(meeting))) return false
        active = meeting
        // Same stale-owner guard as in start: a recording begun for a replaced owner is saved as
        // interrupted at once.
        if (owner != tokens.userId.value) {
            interruptLocked(meeting)
            return false
        }
        _elapsed.value = recorder.elapsedSeconds().toInt()
        _state.value = _state.value.copy(
            recordingMeetingId = meetingId,
            recordingContactId = meeting.contactId,
            interruptedMeetingId = null,
            interruptedContactId = null,
            interruptedSeconds = 0.0,
        )
        // Часы запускаются только после успешного возобновления.
        startClock(meetingId)
        return true
    }

    /** Завершает прерванную запись с восстановленной по файлу длительностью. */
    suspend fun finishInterrupted() {
        actions.withLock {
            // Does nothing when no owner is signed in or no meeting is shown as interrupted.
            val owner = tokens.userId.value ?: return@withLock
            val meetingId = _state.value.interruptedMeetingId ?: return@withLock
            queue.localMeeting(meetingId, ownerId = owner)?.let { meeting ->
                finishLocked(meeting, recorder.recoverDuration(resolveAudioPath(meeting)))
            }
        }
        requestDrain()
    }

    suspend fun stop() {
        actions.withLock {
            val currentActive = active
            if (currentActive != null) {
                recordingClock?.cancel()
                recordingClock = null
                // Uses the recorder's own duration when it is positive; for example, a 0.0 or null
                // from stop falls back to the length recovered from the file.
                val duration = recorder.stop()?.takeIf { it > 0 } ?: recorder.recoverDuration(resolveAudioPath(currentActive))
                // active is cleared before finishLocked so the clock loop sees the change and
                // exits.
                active = null
                finishLocked(currentActive, duration)
            }
        }
        // requestDrain runs outside the lock and launches on scope, so stop does not wait for
        // transcription.
        requestDrain()
    }

    private fun finishLocked(meeting: LocalMeeting, durationSeconds: Double) {
        // Meetings shorter than 10 seconds are dropped with their audio. For example, 9.5 s is
        // deleted and flagged as lastWasTooShort, while 10.0 s is kept as recorded.
        if (durationSeconds < MIN_MEETING_SECONDS) {
            recorder.deleteFile(resolveAudioPath(meeting))
            queue.deleteLocalMeeting(meeting.id, meeting.ownerId)
        } else {
            queue.updateMeetingDuration(meeting.id, durationSeconds, STAGE_RECORDED, meeting.ownerId)
        }
        // revision is bumped so observers reload their lists even when the other fields are
        // unchanged.
        _elapsed.value = 0
        _state.value = _state.value.copy(
            recordingMeetingId = null,
            recordingContactId = null,
            interruptedMeetingId = null,
            interruptedContactId = null,
            interruptedSeconds = 0.0,
            pending = queue.unfinishedMeetings().size,
            lastWasTooShort = durationSeconds < MIN_MEETING_SECONDS,
            revision = _state.value.revision + 1,
        )
    }

    /**
     * Discards either the current owner's live recording or the meeting shown as interrupted,
     * removing both the file and the row; no drain follows.
     */
    suspend fun cancel(): Unit = actions.withLock {
        val owner = tokens.userId.value ?: return
        val meeting = active?.takeIf { it.ownerId == owner }
            ?: _state.value.interruptedMeetingId?.let { queue.localMeeting(it, ownerId = owner) }
            ?: return
        recordingClock?.cancel()
        recordingClock = null
        // Only a live recording has a running recorder; an interrupted one is already stopped.
        if (active != null) recorder.stop()
        active = null
        recorder.deleteFile(resolveAudioPath(meeting))
        queue.deleteLocalMeeting(meeting.id, owner)
        _elapsed.value = 0
        _state.value = _state.value.copy(
            recordingMeetingId = null,
            recordingContactId = null,
            interruptedMeetingId = null,
            interruptedContactId = null,
            interruptedSeconds = 0.0,
            pending = queue.unfinishedMeetings(owner).size,
            revision = _state.value.revision + 1,
        )
    }

    /**
     * The previous clock is cancelled first, so at most one polling loop runs.
     */
    private fun startClock(meetingId: String) {
        recordingClock?.cancel()
        recordingClock = scope.launch {
            while (isActive && active?.id == meetingId) {
                // The recorder stopped by itself, so the meeting is saved as interrupted while the
                // lock is held.
                if (!recorder.isRecording()) {
                    // Запись остановилась без участия пользователя — переводим встречу в прерванные.
                    actions.withLock {
                        // Пока мы ждали lock, пользователь мог успеть остановить запись.
                        val currentActive = active ?: return@launch
                        if (currentActive.id != meetingId) return@launch
                        interruptLocked(currentActive)
                    }
                    break
                }
                // Clamped so a negative reading from the recorder never reaches the UI.
                _elapsed.value = recorder.elapsedSeconds().toInt().coerceAtLeast(0)
                delay(250)
            }
        }
    }

    /**
     * Keeps the stage recording, so restoreInterruptedLocked can find the row later, and stores
     * the duration from the recorder or, if that is not positive, from the file.
     */
    private suspend fun interruptLocked(meeting: LocalMeeting) {
        val duration = recorder.stop()
            ?.takeIf { it > 0 } ?: recorder.recoverDuration(resolveAudioPath(meeting))
        queue.updateMeetingDuration(meeting.id, duration, STAGE_RECORDING, meeting.ownerId)
        active = null
        _elapsed.value = 0
        // Only the current owner's UI shows the meeting as interrupted.
        if (meeting.ownerId == tokens.userId.value) {
            _state.value = _state.value.copy(
                recordingMeetingId = null,
                recordingContactId = null,
                interruptedMeetingId = meeting.id,
                interruptedContactId = meeting.contactId,
                interruptedSeconds = duration,
            )
        }
    }

    /**
     * Runs drain asynchronously on scope and does not wait for it.
     */
    fun requestDrain() {
        scope.launch { drain() }
    }

    suspend fun drain() {
        // Only the signed-in owner's queue is processed.
        val owner = tokens.userId.value ?: return
        // A concurrent drain holds the lock, so this call returns at once.
        if (!processing.tryLock()) return
        try {
            // Meetings are handled one at a time from a list read once; transcribe may also send
            // its meeting right away.
            queue.unfinishedMeetings(owner).forEach { meeting ->
                // Владелец сменился — прекращаем обработку его очереди.
                if (owner != tokens.userId.value) return
                // Rows at stage recording or sent match no branch and are skipped.
                when (meeting.stage) {
                    STAGE_RECORDED, STAGE_TRANSCRIBING -> transcribe(meeting)
                    STAGE_TRANSCRIBED, STAGE_SENDING -> send(meeting)
                }
            }
        } finally {
            processing.unlock()
            // Запрос drain нового владельца мог быть отклонён, пока lock был занят, поэтому
            // обработка для него запускается заново.
            if (owner != tokens.userId.value && tokens.userId.value != null) requestDrain()
        }
    }

    private suspend fun transcribe(meeting: LocalMeeting) {
        val audioPath = resolveAudioPath(meeting)
        // Missing or empty audio puts the row back to recorded with the error code
        // "recording_invalid", so every later drain tries it again.
        if (!meeting.hasAudio() || recorder.recoverDuration(audioPath) <= 0) {
            queue.updateMeetingStage(meeting.id, STAGE_RECORDED, 0f, "recording_invalid", meeting.ownerId)
            changed()
            return
        }
        // use returns null when the model is not ready, and the elvis below then leaves the
        // meeting untouched.
        val result = modelUsage.use {
            if (!recognizer.isReady) {
                _state.update { it.copy(waitingForModel = true) }
                // A missing model leaves the stage untouched and sets waitingForModel, so the meeting
                // is retried on a later drain.
                return@use null
            }
            _state.update { it.copy(transcribingMeetingId = meeting.id, waitingForModel = false) }
            // Stored as transcribing so that, if the process dies, drain picks the row up again;
            // it treats transcribing the same as recorded.
            queue.updateMeetingStage(meeting.id, STAGE_TRANSCRIBING, 0f, null, meeting.ownerId)
            // The job is captured so shouldCancel stops the recognizer when the drain is cancelled
            // or the owner changes.
            val job = currentCoroutineContext()[Job]
            try {
                recognizer.transcribe(
                    audioPath = audioPath,
                    onProgress = { progress ->
                        queue.updateMeetingStage(meeting.id, STAGE_TRANSCRIBING, progress, null, meeting.ownerId)
                        if (meeting.ownerId == tokens.userId.value) {
                            _state.update { it.copy(transcribingProgress = progress) }
                        }
                    },
                    shouldCancel = { meeting.ownerId != tokens.userId.value || job?.isActive == false },
                )
            } catch (t: CancellationException) {
                // Cancellation puts the row back to recorded so it restarts from scratch, then
                // rethrows.
                queue.updateMeetingStage(meeting.id, STAGE_RECORDED, 0f, null, meeting.ownerId)
                throw t
            } catch (t: Exception) {
                // Any other failure becomes an incomplete result carrying its message, which the
                // check below handles.
                SpeechResult("", false, 0.0, t.message)
            } finally {
                if (meeting.ownerId == tokens.userId.value) {
                    _state.update { it.copy(transcribingMeetingId = null, transcribingProgress = 0f) }
                }
            }
        } ?: return
        // An incomplete result or blank text returns the row to recorded with the error, so a
        // later drain retries it.
        if (!result.completed || result.text.isBlank()) {
            queue.updateMeetingStage(meeting.id, STAGE_RECORDED, 0f, result.errorMessage, meeting.ownerId)
            changed()
            return
        }
        queue.updateMeetingTranscript(meeting.id, result.text, 0, STAGE_TRANSCRIBED, meeting.ownerId)
        // Shown as transcribed even when the send below waits for the network.
        changed()
        // The row is read again so send gets the stored transcript; a replaced owner's meeting
        // waits for that owner's drain.
        if (meeting.ownerId == tokens.userId.value) queue.localMeeting(meeting.id)?.let { send(it) }
    }

    private suspend fun send(meeting: LocalMeeting) {
        // Returns leaving the stage transcribed when there is no owner or transcript, the owner
        // changed, or the network is offline; a later drain retries.
        val owner = meeting.ownerId ?: return
        val transcript = meeting.transcript ?: return
        if (transcript.isBlank() || owner != tokens.userId.value || network.quality.value == NetworkQuality.OFFLINE) return
        queue.updateMeetingStage(meeting.id, STAGE_SENDING, meeting.progress.toFloat(), null, owner)
        changed()
        try {
            // clientRef is the local id; startedAt is turned back into an ISO string, and the
            // duration is truncated, so 125.9 s is sent as 125.
            val dto = meetings.create(
                contactId = meeting.contactId,
                transcript = transcript,
                startedAt = Instant.fromEpochSeconds(meeting.startedAt).toString(),
                durationSeconds = meeting.durationSeconds.toInt(),
                clientRef = meeting.id,
                recordedByUserId = owner,
            )
            // The audio stays on disk after sending, and deleteAudio removes it later for sent
            // meetings.
            queue.markMeetingSent(meeting.id, dto.id, owner)
            logger.d(TAG) { "Встреча ${meeting.id} отправлена; локальное аудио сохранено" }
        } catch (t: CancellationException) {
            queue.updateMeetingStage(meeting.id, STAGE_TRANSCRIBED, meeting.progress.toFloat(), null, owner)
            throw t
        } catch (t: Exception) {
            // A failed send returns the row to transcribed with the error message, so the next
            // drain sends it again.
            queue.updateMeetingStage(meeting.id, STAGE_TRANSCRIBED, meeting.progress.toFloat(), t.message, owner)
            logger.w(TAG, t) { "Не удалось отправить встречу ${meeting.id}" }
        } finally {
            // The UI is refreshed only if the meeting still belongs to the signed-in owner.
            if (owner == tokens.userId.value) changed()
        }
    }

    /**
     * Throws through check or error while a recording is live or interrupted, or when the meeting
     * has no playable audio.
     */
    suspend fun togglePlayback(meetingId: String): Unit = actions.withLock {
        val owner = tokens.userId.value ?: return
        reconcileOwner(owner)
        check(active == null && _state.value.interruptedMeetingId == null)
        val meeting = queue.recordingFor(meetingId, owner)
            ?: error("recording_unavailable")
        check(meeting.stage != STAGE_RECORDING && meeting.hasAudio())
        if (_playback.value.localMeetingId == meeting.id) {
            val position = audio.position()
            if (position.playing) audio.pause()
            else {
                // Near the end, play rewinds first: with a duration of 30 and a position of 29.95,
                // it seeks to 0 before playing.
                if (position.duration > 0 && position.seconds >= position.duration - 0.1) {
                    audio.seek(0.0)
                }
                audio.play()
            }
            updatePlayback()
        } else {
            // Switching meetings stops the previous one before loading the new file.
            stopPlaybackLocked()
            audio.load(resolveAudioPath(meeting))
            // Владелец сменился во время загрузки — запись не воспроизводим.
            if (owner != tokens.userId.value) {
                audio.stop()
                return
            }
            audio.play()
            _playback.value = MeetingPlaybackState(
                localMeetingId = meeting.id,
                contactId = meeting.contactId,
                duration = meeting.durationSeconds,
            )
            updatePlayback()
        }
        // The polling loop restarts after every toggle and ends when playback pauses or is
        // cleared; each tick updates under the actions lock.
        playbackClock?.cancel()
        playbackClock = scope.launch {
            while (isActive && _playback.value.localMeetingId != null && _playback.value.playing) {
                delay(250)
                actions.withLock { updatePlayback() }
            }
        }
    }

    suspend fun seekPlayback(progress: Float): Unit = actions.withLock {
        if (_playback.value.localMeetingId == null) return
        // progress is clamped to 0..1: with a duration of 60, 0.25 seeks to 15 s and 1.7 seeks to
        // 60 s.
        audio.seek((_playback.value.duration * progress.coerceIn(0f, 1f)).coerceAtLeast(0.0))
        updatePlayback()
    }

    private suspend fun updatePlayback() {
        try {
            // If reading the position fails, the player state is reset, while cancellation is
            // rethrown unchanged.
            val position = audio.position()
            _playback.value = _playback.value.copy(
                seconds = position.seconds,
                duration = position.duration,
                playing = position.playing,
            )
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            // Сбрасываем только плеер, не трогая БД.
            stopPlaybackLocked()
        }
    }

    /**
     * Asynchronous; with a contactId, playback stops only if the playing meeting belongs to that
     * contact.
     */
    fun stopPlayback(contactId: String? = null) {
        scope.launch {
            actions.withLock {
                if (contactId == null || _playback.value.contactId == contactId) {
                    stopPlaybackLocked()
                }
            }
        }
    }

    private suspend fun stopPlaybackLocked() {
        playbackClock?.cancel()
        playbackClock = null
        // NonCancellable lets audio.stop finish even when the calling coroutine is being
        // cancelled.
        withContext(NonCancellable) { audio.stop() }
        _playback.value = MeetingPlaybackState()
    }

    suspend fun deleteAudio(meetingId: String): Unit = actions.withLock {
        val meeting = queue.recordingFor(meetingId) ?: return
        // Only sent meetings may lose their audio. The file must be gone before the stored path is
        // cleared, so a failed delete throws and keeps the path.
        check(meeting.stage == STAGE_SENT)
        if (_playback.value.localMeetingId == meeting.id) stopPlaybackLocked()
        val path = resolveAudioPath(meeting)
        recorder.deleteFile(path)
        check(!recorder.fileExists(path))
        // An empty path makes hasAudio false, so the UI stops offering playback.
        queue.updateMeetingAudioPath(meeting.id, "", meeting.ownerId)
        changed()
    }

    /**
     * Saves any live recording as interrupted and stops playback under the lock, then cancels the
     * scope and waits for its jobs; coroutines launched into scope afterwards do not run.
     */
    suspend fun close() {
        actions.withLock {
            active?.let { interruptLocked(it) }
            stopPlaybackLocked()
        }
        scope.coroutineContext[Job]?.cancelAndJoin()
    }

    /**
     * Refreshes pending and bumps revision so observers reload the lists.
     */
    private fun changed() {
        _state.value = _state.value.copy(
            pending = queue.unfinishedMeetings().size,
            revision = _state.value.revision + 1,
        )
    }

    private fun LocalMeeting.toItem(): LocalMeetingItem {
        val meeting = this
        return LocalMeetingItem(
            id = meeting.id,
            contactId = meeting.contactId,
            startedAtSeconds = meeting.startedAt,
            durationSeconds = meeting.durationSeconds,
            stage = meeting.stage,
            progress = meeting.progress.toFloat(),
            hasTranscript = !meeting.transcript.isNullOrBlank(),
            serverId = meeting.serverId,
            lastError = meeting.lastError,
            hasAudio = meeting.hasAudio(),
            canDeleteAudio = meeting.stage == STAGE_SENT,
        )
    }

    /**
     * True only when a path is stored and the resolved file exists on disk.
     */
    private fun LocalMeeting.hasAudio(): Boolean =
        audioPath.isNotBlank() && recorder.fileExists(recorder.resolvePath(audioPath))

    /**
     * When the recorder resolves the path differently, the new path is stored, so later reads use
     * it directly.
     */
    private fun resolveAudioPath(meeting: LocalMeeting): String {
        val resolved = recorder.resolvePath(meeting.audioPath)
        if (resolved != meeting.audioPath) queue.updateMeetingAudioPath(meeting.id, resolved, meeting.ownerId)
        return resolved
    }
}
