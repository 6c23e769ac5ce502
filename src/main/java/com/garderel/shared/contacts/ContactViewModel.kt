/*
 * Drives the contact detail screen. It loads a contact, maps it into one ContactUiState flow, and
 * runs commands such as note save, lead status, confirm/decline, attachments and material hiding,
 * applying each returned contact directly instead of reloading. It also merges the local meeting
 * pipeline's recordings with the server's meeting list into cards, polling while any server
 * meeting is "processing", and feeds a waveform flow from the recorder during recording. Every
 * async result is checked against contactId, so late results for another contact are dropped.
 * noteRevision decides whether a server note may replace the editor text. start must run first,
 * because most actions return early while contactId is null.
 */
package com.garderel.shared.contacts

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.launch
import com.garderel.data.ContactsRepository
import com.garderel.data.MaterialsRepository
import com.garderel.data.MeetingsRepository
import com.garderel.data.MessagesRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.data.dto.ContactDto
import com.garderel.data.dto.MeetingDto
import com.garderel.data.speech.LocalMeetingItem
import com.garderel.data.speech.MeetingPipeline
import com.garderel.data.speech.MeetingPipelineState
import com.garderel.data.speech.meetingRecordingExpired
import com.garderel.data.speech.SpeechModelStore
import com.garderel.data.speech.SpeechModelsState
import com.garderel.data.speech.VoiceRecorder
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.home.OpenedChat
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.koin.mp.KoinPlatform

/**
 * Карточка контакта: данные, материалы, личная заметка, статус лида,
 * чат с компанией и записи встреч.
 */
class ContactViewModel(
  private val contacts: ContactsRepository,
  private val materials: MaterialsRepository,
  private val messages: MessagesRepository,
  private val network: NetworkState,
  private val meetings: MeetingPipeline,
  private val meetingsApi: MeetingsRepository,
  private val speechModels: SpeechModelStore,
  private val recorder: VoiceRecorder,
  private val realtime: RealtimeClient,
) : LocalizedViewModel() {

  /**
   * Null until start. Coroutines compare their captured id against this when they finish and drop
   * their result if the open contact changed.
   */
  private var contactId: String? = null

  /** Revision counter: a reload started before a save or contact switch must not overwrite the note. */
  private var noteRevision = 0L

  /**
   * Declared before _viewState on purpose: buildLabels runs in _viewState's initializer and reads
   * strings through this property, so moving it below would leave it uninitialized at that point.
   */
  private val resources: ResourceProvider = KoinPlatform.getKoin().get()

  /**
   * The single screen state. Every update copies the current value. Labels are built once here and
   * rebuilt only on a language change.
   */
  private val _viewState = MutableStateFlow(viewModelScope, ContactUiState(labels = buildLabels()))
  val viewState: StateFlow<ContactUiState> = _viewState.asStateFlow()

  /** Эквалайзер записи: полосы с опроса [VoiceRecorder.spectrum]. Вне записи — все нули. */
  private val _wave = MutableStateFlow(viewModelScope, List(WAVE_BANDS) { 0f })
  /**
   * Stays all zeros outside a recording of this contact. While recording, each emission is
   * whatever band list the recorder returns.
   */
  val wave: StateFlow<List<Float>> = _wave.asStateFlow()
  /**
   * At most one spectrum poll loop runs at a time; tickWave checks isActive before launching
   * another.
   */
  private var waveJob: Job? = null

  /**
   * Replaced on every start. The loop also ends by itself once contactId no longer matches the id
   * it was started for.
   */
  private var recordingWindowJob: Job? = null

  /** Встречи контакта с сервера: полезная нагрузка + статус обработки.
   *  Локальные записи добавляются к ним — см. [meetingCards]. */
  private var serverMeetings: List<MeetingDto> = emptyList()

  /** Идёт ли опрос встреч в статусе «processing». */
  private var pollingMeetings = false

  /** Момент первого наблюдения транскрипции по встрече — по нему ETA. */
  private val transcribeStartedAt = mutableMapOf<String, Long>()

  override val screenName = "contact"

  /**
   * These observers live as long as the ViewModel and are set up before start. Each handler reads
   * contactId when the event arrives instead of capturing it, so the handlers follow whichever
   * contact is opened later.
   */
  init {
    // Изменение контакта в реальном времени или переподключение — перезагрузка.
    observe(realtime.events) { event ->
      if ((event is RealtimeEvent.ContactChanged && event.contactId == contactId) ||
        event is RealtimeEvent.Connected
      ) {
        // reload returns at once while contactId is null, so a Connected event before start does
        // nothing.
        reload()
      }
    }
    // Recording clock follows the meeting pipeline timer.
    observe(meetings.elapsed) { elapsed ->
      if (meetings.state.value.recordingContactId == contactId) {
        // Only a recording of the open contact moves this screen's clock. A recording running for
        // another contact leaves meetingRecordingSeconds untouched.
        _viewState.value = _viewState.value.copy(meetingRecordingSeconds = elapsed)
      }
    }
    // Playback state is mirrored unconditionally, not filtered by contact.
    observe(meetings.playback) { playback ->
      _viewState.value = _viewState.value.copy(audioPlayback = playback.toUi())
    }
    trackScreen()
    // Offline flag for the screen; returning online refreshes the contact.
    observe(network.quality) { quality ->
      _viewState.value = _viewState.value.copy(offline = quality == NetworkQuality.OFFLINE)
      // Every non-offline emission triggers a reload, not only the transition out of OFFLINE.
      // Before start the reload is a no-op.
      if (quality != NetworkQuality.OFFLINE) viewModelScope.launch { reload() }
    }
    // Local meeting pipeline progress → phase/percent on cards.
    observe(meetings.state) { meetingState ->
      applyMeetingState(meetingState)
      // Transcription finished while uploads are missing from the server list — refresh it.
      if (meetingState.transcribingMeetingId == null && pendingSent()) loadMeetings()
    }
    // Speech model readiness → download banner state.
    observe(speechModels.state) { state ->
      val current = _viewState.value
      // Missing stores the size and a download or update label; a positive modelBytes later turns
      // waiting local recordings into NEEDS_MODEL cards. Downloading shows a whole percent, so
      // progress 0.374 becomes "37". Any other state keeps the current values.
      _viewState.value = when (state) {
        is SpeechModelsState.Missing -> current.copy(
          modelBytes = state.bytes,
          downloadingModel = false,
          modelLabel = resources.string(
            if (state.isUpdate) AppString.MeetingModelUpdate else AppString.MeetingModelDownload,
            ChatFormat.fileSize(state.bytes),
          ),
          modelIsUpdate = state.isUpdate,
        )
        is SpeechModelsState.Downloading -> current.copy(
          modelProgress = state.progress,
          downloadingModel = true,
          modelProgressLabel = resources.string(
            AppString.MeetingModelDownloading,
            (state.progress * 100).toInt().toString(),
          ),
        )
        // Zeroing modelBytes and clearing downloadingModel makes toCard fall back from NEEDS_MODEL
        // to RECORDED for local items.
        SpeechModelsState.Ready -> current.copy(
          modelBytes = 0L,
          downloadingModel = false,
        )
        else -> current
      }
      // Model appearing/disappearing → stage label of «ждёт модель» cards.
      _viewState.value = _viewState.value.copy(meetings = meetingCards())
    }
    // Language change: rebuild labels and reload the contact.
    onLanguageChange {
      // Labels are fixed strings captured when built, so they must be rebuilt for the new
      // language.
      _viewState.value = _viewState.value.copy(labels = buildLabels())
      if (contactId != null) {
        reload()
      }
    }
  }

  /**
   * No-argument constructor that resolves all nine dependencies from Koin. Each get call resolves
   * by the type of the primary constructor parameter in that position.
   */
  constructor() : this(
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
    KoinPlatform.getKoin().get(),
  )

  /**
   * Opens a contact. It resets per-contact state, starts the expiry loop, restores an interrupted
   * recording, refreshes the speech model and loads data.
   */
  fun start(contactId: String) {
    // Re-opening the same contact is a no-op. The current state is kept and no reload runs.
    if (this.contactId == contactId) return
    this.contactId = contactId
    // Drops the previous contact's server meetings so meetingCards never mixes the two contacts.
    serverMeetings = emptyList()
    // Invalidates any reload or save still running for the previous contact. Their captured
    // revision no longer matches, so they cannot write the note editor.
    noteRevision += 1
    // Clears per-contact transient flags and the note editor. content stays Loading until reload's
    // response arrives.
    _viewState.value = _viewState.value.copy(
      meetingWindowExpired = false,
      content = Content.Loading,
      noteEditor = PrivateNoteState(),
      resolving = false,
      materialActionId = null,
      uploading = false,
      actionError = null,
    )
    recordingWindowJob?.cancel()
    // Recording window expiry is re-checked every second while this contact is open.
    recordingWindowJob = viewModelScope.launch {
      // Compares against the start parameter, not a fresh read, so the loop for an old contact
      // stops within a second of switching.
      while (this@ContactViewModel.contactId == contactId) {
        // The end of the window comes from the loaded contact. Before the contact loads, the value
        // passed is null.
        _viewState.value = _viewState.value.copy(
          meetingWindowExpired = meetingRecordingExpired(
            _viewState.value.contact?.recordingWindowEndsAt,
            Clock.System.now().toEpochMilliseconds(),
          ),
        )
        delay(1_000)
      }
    }
    // Restore an interrupted local recording for this contact.
    viewModelScope.launch {
      // The state observer only runs on emissions, and its recording and interrupted flags were
      // computed with the previous contactId. Re-applying the current state after the restore
      // makes the screen reflect this contact even if the pipeline state did not change.
      meetings.restoreInterrupted(contactId)
      applyMeetingState(meetings.state.value)
    }
    // The model's state (missing: the download button and «needs model» cards) is checked with the server.
    viewModelScope.launch { speechModels.refresh() }
    reload()
  }

  /**
   * Computes recording and interrupted flags only for the open contact. A recording for another
   * contact shows here as not recording.
   */
  private fun applyMeetingState(ms: MeetingPipelineState) {
    val cur = _viewState.value
    val recording = ms.recordingMeetingId != null && ms.recordingContactId == contactId
    val interrupted = ms.interruptedMeetingId != null && ms.interruptedContactId == contactId
    // meetingRecording stays true for an interrupted recording so the recording panel remains
    // visible; meetingInterrupted tells the two cases apart.
    _viewState.value = cur.copy(
      meetingRecording = recording || interrupted,
      meetingInterrupted = interrupted,
      meetingRecordingSeconds = when {
        // An interrupted recording shows its stored length, truncated (125.7 s shows 125). A live
        // recording shows the pipeline's elapsed value.
        interrupted -> ms.interruptedSeconds.toInt()
        recording -> meetings.elapsed.value
        else -> 0
      },
      meetings = meetingCards(),
      meetingTooShort = ms.lastWasTooShort,
    )
    // Only an active recording of this contact starts the spectrum poll. In every other case the
    // loop is cancelled and the bars are zeroed, so stale bars don't remain on screen.
    if (ms.recordingContactId == contactId && ms.recordingMeetingId != null) tickWave()
    else {
      waveJob?.cancel(); waveJob = null
      _wave.value = List(WAVE_BANDS) { 0f }
    }
  }

  /** Повторить загрузку после ошибки. */
  fun retry() = reload()

  /** Start recording a meeting for the current contact. */
  fun startMeeting() = meetingAction {
    // Without a contact the action does nothing. meetingAction's finally still clears the
    // in-progress flag.
    val id = contactId ?: return@meetingAction
    val started = meetings.start(id)
    val state = meetings.state.value
    // An error is shown only when start failed and nothing is recording. A false result while a
    // recording is already running shows no error.
    _viewState.value = _viewState.value.copy(
      meetingError = !started && !state.isRecording,
    )
    // Reads the pipeline state again after start, since start may have changed it.
    applyMeetingState(meetings.state.value)
  }

  /** Stop recording; local processing continues in the pipeline. */
  fun stopMeeting() = meetingAction {
    // Stops the recording, then refreshes the server list so the uploaded meeting can replace its
    // local card.
    meetings.stop()
    applyMeetingState(meetings.state.value)
    // loadMeetings launches its own coroutine, so this returns immediately and the in-progress
    // flag clears without waiting for the list.
    viewModelScope.launch { loadMeetings() }
  }

  /** Resume an interrupted recording. */
  fun continueMeeting() = meetingAction {
    // A false result from the pipeline becomes meetingError; a true result clears it.
    val resumed = meetings.resumeInterrupted()
    _viewState.value = _viewState.value.copy(meetingError = !resumed)
    applyMeetingState(meetings.state.value)
  }

  /** Finalize the recovered partial recording. */
  fun finishInterruptedMeeting() = meetingAction {
    // Like stopMeeting, the recovered recording goes to the pipeline and the server list is
    // refreshed afterwards.
    meetings.finishInterrupted()
    applyMeetingState(meetings.state.value)
    viewModelScope.launch { loadMeetings() }
  }

  /** Cancel the current recording. */
  fun cancelMeeting() = meetingAction {
    // Cancelling does not refresh the server list, because nothing was uploaded.
    meetings.cancel()
    applyMeetingState(meetings.state.value)
  }

  /** One meeting action at a time; repeated taps are ignored until it completes. */
  private fun meetingAction(action: suspend () -> Unit) {
    // The flag is set synchronously before launching, so a second tap in the same frame already
    // sees it and is ignored.
    if (_viewState.value.meetingActionInProgress) return
    _viewState.value = _viewState.value.copy(meetingActionInProgress = true, actionError = null)
    // The action runs in its own coroutine, so the caller returns at once.
    viewModelScope.launch {
      try {
        action()
      } finally {
        _viewState.value = _viewState.value.copy(meetingActionInProgress = false)
      }
    }
  }

  /** Play/pause local meeting audio. */
  fun toggleAudio(audioId: String) {
    // Single in-flight guard while the player is being prepared.
    val prev = _viewState.value
    // While any audio is preparing, taps on every audio are ignored, not just on the same id.
    if (prev.preparingAudioId != null) return
    _viewState.value = prev.copy(preparingAudioId = audioId, actionError = null)
    viewModelScope.launch {
      try {
        // The resulting play or pause state reaches the screen through the meetings.playback
        // observer, not through this call.
        meetings.togglePlayback(audioId)
      } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen is not reported as an audio error.
        throw e
      } catch (e: Exception) {
        // Any other failure shows the generic audio-open error.
        _viewState.value = _viewState.value.copy(actionError = UiError(str(AppString.AudioOpenError)))
      } finally {
        // Clears the guard in every outcome, so a failure never leaves audio taps blocked.
        _viewState.value = _viewState.value.copy(preparingAudioId = null)
      }
    }
  }

  /**
   * No in-flight guard here: each call launches its own seek, and a failure shows the same audio
   * error as toggleAudio.
   */
  fun seekAudio(progress: Float) {
    viewModelScope.launch {
      try {
        meetings.seekPlayback(progress)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        _viewState.value = _viewState.value.copy(actionError = UiError(str(AppString.AudioOpenError)))
      }
    }
  }

  fun stopAudio() {
    // Passes the possibly null contactId straight to the pipeline.
    meetings.stopPlayback(contactId)
  }

  /** Ask for confirmation; only audio the pipeline allows to delete. */
  fun requestDeleteAudio(audioId: String) {
    // An unknown audio id opens no confirmation.
    val audio = meetings.audioFor(audioId) ?: return
    // The pipeline alone decides whether audio may be deleted; the screen does not re-check.
    if (!audio.canDeleteAudio) return
    // The id waits here until deleteAudio or dismissDeleteAudio consumes it.
    _viewState.value = _viewState.value.copy(confirmAudioDeletionId = audioId)
  }

  fun dismissDeleteAudio() {
    _viewState.value = _viewState.value.copy(confirmAudioDeletionId = null)
  }

  fun deleteAudio() {
    // Reads the id from the confirmation state, so this does nothing unless requestDeleteAudio set
    // it first.
    val id = _viewState.value.confirmAudioDeletionId ?: return
    // The dialog closes before deletion starts. A failure surfaces later as actionError.
    _viewState.value = _viewState.value.copy(confirmAudioDeletionId = null)
    viewModelScope.launch {
      try {
        meetings.deleteAudio(id)
        // Rebuilds the cards so the deleted audio's button disappears.
        _viewState.value = _viewState.value.copy(meetings = meetingCards())
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        _viewState.value = _viewState.value.copy(actionError = errorFrom(e))
      }
    }
  }

  override fun onCleared() {
    // Stops playback for the open contact when the ViewModel is cleared. Nothing is stopped if
    // start never ran.
    contactId?.let(meetings::stopPlayback)
    super.onCleared()
  }

  /** Start the speech model download; ignored while already downloading. */
  fun downloadSpeechModel() {
    // A second tap during a download is ignored.
    if (_viewState.value.downloadingModel) return
    trackTap("meeting_model_download")
    // The callback passed here runs after the download. The state update inside it is launched in
    // viewModelScope rather than written directly.
    speechModels.startDownload {
      // Recordings that waited for the model are transcribed now.
      meetings.requestDrain()
      // Rebuilding the cards refreshes the stage labels of recordings that were waiting for the
      // model.
      viewModelScope.launch { _viewState.value = _viewState.value.copy(meetings = meetingCards()) }
    }
  }

  /** Polls the recorder spectrum every [WAVE_TICK_MS] while this contact is recording. */
  private fun tickWave() {
    // Prevents a second loop when applyMeetingState runs repeatedly during one recording.
    if (waveJob?.isActive == true) return
    waveJob = viewModelScope.launch {
      // Re-reads the pipeline state every tick, so the loop ends on its own when the recording
      // stops or moves to another contact.
      while (
        meetings.state.value.recordingContactId == contactId &&
        meetings.state.value.isRecording
      ) {
        // The number of bands is whatever the recorder returns; only the idle list uses
        // WAVE_BANDS.
        _wave.value = recorder.spectrum().toList()
        // At 50 ms per tick the bars update about 20 times a second.
        delay(WAVE_TICK_MS)
      }
      // Zeroes the bars when the loop ends normally. A cancelled loop is zeroed by
      // applyMeetingState instead.
      _wave.value = List(WAVE_BANDS) { 0f }
    }
  }

  /** Local recordings not yet listed by the server first, then the server list,
   *  so the same meeting never shows twice. */
  private fun meetingCards(): List<MeetingCard> {
    // Without an open contact there are no cards.
    val cid = contactId ?: return emptyList()
    // Drops items still in the "recording" stage and any item whose serverId the server already
    // lists. For example, local items with serverIds m1 and null next to a server list [m1] keep
    // only the null one.
    val local = meetings.meetingsOf(cid)
      .filter { item -> item.stage != "recording" && serverMeetings.none { it.id == item.serverId } }
      .map(::toCard)
    // Local-only cards come first, then every server meeting, in server order.
    return local + serverMeetings.map { toCard(it) }
  }

  /** An upload confirmed locally that has not yet been matched by the server listing. */
  private fun pendingSent(): Boolean {
    // Without an open contact nothing is pending.
    val cid = contactId ?: return false
    // Only local items that already have a server id are counted, meaning uploads the pipeline has
    // confirmed.
    val serverIds = meetings.meetingsOf(cid).mapNotNull { it.serverId }
    // Local ids [a, b] against a server list [a] give true, which makes the state observer refetch
    // the list.
    return serverIds.isNotEmpty() && serverIds.any { sid -> serverMeetings.none { it.id == sid } }
  }

  private fun toCard(item: LocalMeetingItem): MeetingCard {
    // Maps the pipeline stage string to a phase. Stages not listed here, other than "recording",
    // which meetingCards filters out, fall through to the model check.
    val phase = when (item.stage) {
      "sent" -> MeetingPhase.SUMMARIZING
      "transcribing" -> MeetingPhase.TRANSCRIBING
      "transcribed", "sending" -> MeetingPhase.SENDING
      // No usable model yet → waiting for the model instead of «recorded».
      else -> if (_viewState.value.modelBytes > 0 || _viewState.value.downloadingModel) {
        // A missing model (bytes > 0) or a download in progress marks the recording as waiting for
        // the model.
        MeetingPhase.NEEDS_MODEL
      } else {
        MeetingPhase.RECORDED
      }
    }
    // Only the transcribing label carries a number. Progress 0.42 renders as "42".
    val stage = when (phase) {
      MeetingPhase.SUMMARIZING -> str(AppString.MeetingSummarizing)
      MeetingPhase.TRANSCRIBING -> resources.string(
        AppString.MeetingStageTranscribing,
        (item.progress * 100).toInt().toString(),
      )
      MeetingPhase.SENDING -> str(AppString.MeetingStageSending)
      MeetingPhase.NEEDS_MODEL -> str(AppString.MeetingNeedsModel)
      else -> str(AppString.MeetingStageRecorded)
    }
    // Uses the server id once uploaded, so the card keeps the identity of the server meeting. The
    // audio id is set only when audio exists, and ETA and the progress bar appear only while
    // transcribing.
    return MeetingCard(
      id = item.serverId ?: item.id,
      audioId = item.id.takeIf { item.hasAudio },
      canDeleteAudio = item.canDeleteAudio && item.hasAudio,
      date = ChatFormat.threadTimestamp(item.startedAtSeconds.isoOf(), resources.language.value.code),
      duration = durationLabel(item.durationSeconds),
      phase = phase,
      stage = stage,
      progress = item.progress,
      showProgress = phase == MeetingPhase.TRANSCRIBING,
      eta = if (phase == MeetingPhase.TRANSCRIBING) etaFor(item.id, item.progress) else null,
      error = item.lastError,
    )
  }

  /**
   * Builds a server meeting card, attaching local audio when the pipeline holds audio under the
   * same id.
   */
  private fun toCard(dto: MeetingDto): MeetingCard {
    // Pair a server meeting with its local audio by server id.
    val localAudio = meetings.audioFor(dto.id)
    // Without local audio the delete button stays hidden.
    val canDeleteAudio = localAudio?.canDeleteAudio == true
    // Retry only for the current author when there is no local audio.
    val ownerResolved = localAudio == null && meetings.isCurrentAuthor(dto.createdByUserId)
    // Any status other than "ready" or "failed", including "processing", shows as SUMMARIZING.
    val phase = when (dto.status) {
      "ready" -> MeetingPhase.READY
      "failed" -> MeetingPhase.FAILED
      else -> MeetingPhase.SUMMARIZING
    }
    val stage = when (phase) {
      MeetingPhase.READY -> str(AppString.MeetingSummaryTitle)
      MeetingPhase.FAILED -> str(AppString.MeetingSummaryFailed)
      else -> str(AppString.MeetingSummarizing)
    }
    // The summary preview is derived from the summary text. Duration comes from integer server
    // seconds.
    return MeetingCard(
      id = dto.id,
      audioId = localAudio?.id,
      canDeleteAudio = canDeleteAudio,
      canRetry = ownerResolved,
      duration = durationLabel(dto.durationSeconds.toDouble()),
      phase = phase,
      stage = stage,
      summaryPreview = dto.summary?.previewOf(),
      summary = dto.summary,
      transcript = dto.transcript,
      error = dto.errorMessage,
      // started_at, else server registration time; blank if both are missing.
      date = (dto.startedAt ?: dto.createdAt)?.let {
        // Formats the server timestamp string with the current language code.
        ChatFormat.threadTimestamp(it, resources.language.value.code)
      }.orEmpty(),
    )
  }

  /** First non-heading content line as a short teaser for the preview. */
  private fun String.previewOf(): String =
    trim().lineSequence()
      // A «#» heading is a title, not a teaser.
      .filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
      .firstOrNull()
      .orEmpty()
      .let { if (it.length > PREVIEW_MAX) it.take(PREVIEW_MAX - 3).trimEnd() + "…" else it }

  /** ETA from observed throughput (remaining work × elapsed / done);
   *  hidden until progress passes 2% and 1.5 s have elapsed. */
  private fun etaFor(meetingId: String, progress: Float): String? {
    // The current time serves both as the first observation time and as the reading for elapsed
    // time.
    val now = Clock.System.now().toEpochMilliseconds()
    // The first call for a meeting stores its start time, so the ETA measures from when this
    // screen first saw the transcription, not from the real start.
    val started = transcribeStartedAt.getOrPut(meetingId) { now }
    // Progress at or below 2% gives no ETA. This also avoids dividing by zero below.
    if (progress <= 0.02f) return null
    val elapsedMs = now - started
    // Too little elapsed time would give a noisy rate, so no ETA is shown before 1.5 s.
    if (elapsedMs < 1_500) return null
    // Elapsed 30,000 ms at progress 0.25 gives 30,000 × 0.75 / 0.25 = 90,000 ms, which is 90 s.
    val remainingSeconds = (elapsedMs * (1f - progress) / progress).toLong() / 1_000L
    // Show minutes for long waits.
    return if (remainingSeconds >= 90)
      // From 90 s up, minutes are rounded up: 90 s gives (90 + 59) / 60 = 2.
      resources.string(AppString.MeetingEtaMinutes, ((remainingSeconds + 59) / 60).toString())
    else
      resources.string(AppString.MeetingEtaSeconds, remainingSeconds.coerceAtLeast(1).toString())
  }

  /** Epoch seconds → ISO-8601 for [ChatFormat]. */
  private fun Long.isoOf(): String = Instant.fromEpochSeconds(this).toString()

  /** Список встреч с сервера; пока есть «processing» — опрос (см. [schedulePolling]). */
  private fun loadMeetings() {
    // Without an open contact no request is made.
    val cid = contactId ?: return
    viewModelScope.launch {
      // The pipeline learns about the fetched meetings even if the user has since switched
      // contacts. Only the screen update below is dropped.
      runCatching { meetingsApi.list(cid) }.onSuccess { list ->
        meetings.bindVerifiedMeetings(list)
        // The list belongs to a contact that is no longer open, so it must not replace the current
        // one.
        if (contactId != cid) return@onSuccess
        serverMeetings = list
        _viewState.value = _viewState.value.copy(meetings = meetingCards())
        // Starts polling only if the fresh list contains a "processing" meeting.
        schedulePolling()
      }
      // Ошибка списка встреч не рушит экран — просто остаётся прошлое состояние.
    }
  }

  /** Опрос встреч в статусе «processing»: интервал от 4 с, растёт в 1.5 раза до 20 с,
   *  не более 20 попыток; обновляет только список встреч. */
  private fun schedulePolling() {
    // Keeps a single polling loop, and starts one only while something is still processing.
    if (serverMeetings.none { it.status == "processing" } || pollingMeetings) return
    // The flag is set before launching, so a concurrent call sees it immediately.
    pollingMeetings = true
    viewModelScope.launch {
      var attempt = 0
      // Delays grow 4 s, 6 s, 9 s, 13.5 s, then 20 s (20.25 s capped). Twenty rounds total about
      // 352.5 s.
      var intervalMs = MEETING_POLL_MS
      // serverMeetings is updated inside the loop, so the loop ends as soon as nothing is
      // processing or the attempts run out.
      while (attempt < MEETING_POLL_ATTEMPTS && serverMeetings.any { it.status == "processing" }) {
        delay(intervalMs)
        // Long arithmetic: 13,500 × 3 / 2 = 20,250, which is capped to 20,000.
        intervalMs = (intervalMs * 3 / 2).coerceAtMost(MEETING_POLL_MAX_MS)
        // contactId is read again each round, so polling lists whichever contact is open at that
        // time.
        val cid = contactId ?: break
        runCatching { meetingsApi.list(cid) }.onSuccess { list ->
          meetings.bindVerifiedMeetings(list)
          // The result belongs to a contact that is no longer open and is dropped for the screen.
          if (contactId != cid) return@onSuccess
          serverMeetings = list
          _viewState.value = _viewState.value.copy(meetings = meetingCards())
        }
        // Failed requests count as attempts too, so errors cannot make polling run forever.
        attempt += 1
      }
      // Clearing the flag lets a later loadMeetings or retrySummary start a new loop.
      pollingMeetings = false
    }
  }

  /** Повторно поставить обработку конспекта. Повторный тап, пока идёт запрос, игнорируется. */
  fun retrySummary(meetingId: String) {
    // Only one retry can run at a time across all meetings.
    if (_viewState.value.retryingMeetingId != null) return
    trackTap("meeting_summary_retry")
    _viewState.value = _viewState.value.copy(retryingMeetingId = meetingId)
    viewModelScope.launch {
      runCatching { meetingsApi.retry(meetingId) }
        .onSuccess { dto ->
          serverMeetings = serverMeetings.map { if (it.id == dto.id) dto else it }
          _viewState.value = _viewState.value.copy(retryingMeetingId = null, meetings = meetingCards())
          // If the returned meeting is "processing" and no loop is running, polling starts again.
          schedulePolling()
        }
        .onFailure { error ->
          _viewState.value = _viewState.value.copy(retryingMeetingId = null, actionError = errorFrom(error))
        }
    }
  }

  /**
   * Truncates to whole seconds. 125.9 gives "2:05", and 59 gives "0:59".
   */
  private fun durationLabel(seconds: Double): String {
    val s = seconds.toInt()
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
  }

  /** Ошибка открытия файла материала: ссылка истекла или файл не открылся. */
  fun reportFileError(expired: Boolean) {
    // Only sets the message; dismissError clears it.
    _viewState.value = _viewState.value.copy(
      actionError = UiError(
        str(
          if (expired) AppString.FileLinkExpired
          else AppString.FileOpenError,
        ),
      ),
    )
  }

  /** File picker / upload preparation rejection. */
  fun reportUploadError(tooLarge: Boolean) {
    // Chooses between the size-limit text and the generic preparation failure.
    _viewState.value = _viewState.value.copy(
      actionError = UiError(
        if (tooLarge) str(AppString.UploadFileTooLarge)
        else str(AppString.UploadPreparationFailed),
      ),
    )
  }

  /**
   * Clears whichever action error is currently shown.
   */
  fun dismissError() {
    _viewState.value = _viewState.value.copy(actionError = null)
  }

  /**
   * Only changes the local editor. Nothing is sent until saveNote.
   */
  fun onNoteChange(value: String) {
    _viewState.value = _viewState.value.let { it.copy(noteEditor = it.noteEditor.edit(value)) }
  }

  /** Ручное сохранение заметки. */
  fun saveNote() {
    // Without an open contact the save is ignored.
    val id = contactId ?: return
    // canSaveNote is derived from the state; saves it rejects are ignored silently.
    if (!_viewState.value.canSaveNote) return
    trackTap("contact_note_save")
    // The bump makes reloads started earlier leave the editor alone. A later save or contact
    // switch bumps it again, which makes this save's response stale.
    noteRevision += 1
    _viewState.value = _viewState.value.copy(
      noteEditor = _viewState.value.noteEditor.beginSave(),
      actionError = null,
    )
    // The text is read after beginSave and passed as submittedNote, so complete can tell it apart
    // from text typed while the save runs.
    val note = viewState.value.note.value
    // apply captures noteRevision after the bump above, so only a newer bump makes this response
    // stale.
    apply(savingNote = true, submittedNote = note) { contacts.updateNote(id, note, null) }
  }

  /** Статус лида прямо на карточке. */
  fun setLeadStatus(status: LeadStatus) {
    // Without an open contact the status is not changed.
    val id = contactId ?: return
    trackTap("contact_lead_${status.wire}")
    // The chosen status shows immediately. A successful response overwrites it with the server's
    // value through applyContact.
    _viewState.value = _viewState.value.copy(leadStatus = status)
    // Default flags: success clears materialActionId, and failure sets actionError.
    apply { contacts.updateNote(id, null, status.wire) }
  }

  /** «Открыть чат с компанией» → экран диалога. */
  fun openChat() {
    // Both a loaded contact and a company are required. Without a company there is no chat to
    // open.
    val contact = _viewState.value.contact ?: return
    val companyId = contact.companyId ?: return // контакт без компании — чата нет
    val companyName = _viewState.value.contact?.companyName.orEmpty()
    val logoUrl = _viewState.value.contact?.companyLogoUrl

    // The guard sits after the contact checks, so the tap is tracked only when opening actually
    // starts.
    if (_viewState.value.openingChat) return
    trackTap("contact_open_chat")
    _viewState.value = _viewState.value.copy(openingChat = true)
    viewModelScope.launch {
      // Success publishes openedChat as a one-shot value, which consumeOpenedChat clears after
      // navigation.
      runCatching { messages.openThread(companyId) }
        .onSuccess { thread ->
          _viewState.value = _viewState.value.copy(
            openingChat = false,
            openedChat = OpenedChat(thread.id, companyName, logoUrl),
          )
        }
        .onFailure { error ->
          _viewState.value = _viewState.value.copy(openingChat = false, actionError = errorFrom(error))
        }
    }
  }

  /**
   * Must be called once the UI has navigated; otherwise openedChat stays set.
   */
  fun consumeOpenedChat() {
    _viewState.value = _viewState.value.copy(openedChat = null)
  }

  /** Подтвердить или отклонить контакт. */
  fun confirm() = resolve(confirmed = true)

  fun decline() = resolve(confirmed = false)

  /**
   * Both confirm and decline share the resolving flag, so at most one runs at a time.
   */
  private fun resolve(confirmed: Boolean) {
    val id = contactId ?: return
    if (_viewState.value.resolving) return
    trackTap(if (confirmed) "contact_confirm" else "contact_decline")
    _viewState.value = _viewState.value.copy(actionError = null, resolving = true)
    // apply clears resolving on both success and failure.
    apply(resolving = true) { if (confirmed) contacts.confirm(id) else contacts.decline(id) }
  }

  /** Библиотека материалов для прикрепления; файлы, уже прикреплённые нами, помечаются. */
  fun loadAttachables() {
    // Repeated calls during a load are ignored.
    if (_viewState.value.loadingAttachables) return
    _viewState.value = _viewState.value.copy(loadingAttachables = true)
    viewModelScope.launch {
      runCatching { materials.list() }
        .onSuccess { library ->
          // Ownership comes from the event's own flag, not filename/title.
          val ours = (_viewState.value.contact?.events.orEmpty())
            .filter { it.isOurs }
            .mapNotNull { it.file?.materialId }
          // A set, for membership checks across the whole library.
          val alreadyAttached = ours.toSet()
          _viewState.value = _viewState.value.copy(
            loadingAttachables = false,
            attachables = library.map {
              // A library item is marked attached when one of our own file events references its
              // id.
              AttachableMaterial(it.id, it.title, it.kind, it.id in alreadyAttached)
            },
          )
        }
        .onFailure { error ->
          _viewState.value = _viewState.value.copy(loadingAttachables = false, actionError = errorFrom(error))
        }
    }
  }

  /** Upload a file and attach it to the contact. */
  fun uploadAttachment(bytes: ByteArray, fileName: String, mimeType: String) {
    // Without an open contact the upload is ignored.
    val id = contactId ?: return
    if (_viewState.value.uploading) return
    trackTap("contact_attach_upload")
    _viewState.value = _viewState.value.copy(actionError = null, uploading = true)
    // Only one upload at a time; apply clears the uploading flag on both success and failure.
    apply(uploading = true) { contacts.uploadAttachment(id, bytes, fileName, mimeType) }
  }

  /** Прикрепление из библиотеки материалов. */
  fun attach(materialId: String) {
    // Without an open contact the attach is ignored.
    val id = contactId ?: return
    trackTap("contact_attach")
    // Marks the row as busy until apply clears it on success or failure.
    _viewState.value = _viewState.value.copy(materialActionId = materialId)
    apply { contacts.addAttachments(id, listOf(materialId)) }
  }

  /**
   * Like attach: the row stays busy until the command answers.
   */
  fun removeAttachment(attachmentId: String) {
    val id = contactId ?: return
    trackTap("contact_attach_remove")
    _viewState.value = _viewState.value.copy(materialActionId = attachmentId)
    apply { contacts.removeAttachment(id, attachmentId) }
  }

  /** Hide/restore a catalog material for this contact. */
  fun setMaterialHidden(snapshotId: String, hidden: Boolean) {
    // snapshotId is the catalog material row's id, which also serves as the busy marker.
    val id = contactId ?: return
    trackTap(if (hidden) "contact_material_hide" else "contact_material_restore")
    _viewState.value = _viewState.value.copy(
      actionError = null,
      materialActionId = snapshotId,
    )
    apply { contacts.setMaterialHidden(id, snapshotId, hidden) }
  }

  /**
   * Fetches the contact and starts the server meeting load in parallel.
   */
  private fun reload() {
    val id = contactId ?: return
    // Встречи с сервера грузятся параллельно.
    loadMeetings()
    // Captured before the request. If a save or contact switch bumps the revision meanwhile, the
    // server note is not applied.
    val revisionAtStart = noteRevision
    viewModelScope.launch {
      runCatching { contacts.contact(id) }
        .onSuccess {
          // A reload for a contact that was navigated away from must not
          // overwrite the screen that is now on top.
          if (contactId == id) {
            // The note is also kept while a save is running, so a reload cannot overwrite the text
            // being saved.
            val before = _viewState.value
            _viewState.value = before.applyContact(
              dto = it,
              acceptNote = revisionAtStart == noteRevision && !before.savingNote,
            )
          }
        }
        .onFailure {
          if (contactId == id) {
            val current = _viewState.value
            // A failed refresh keeps the data already shown and reports an error. Only a first
            // load fails the whole screen.
            _viewState.value = if (current.contact != null) {
              // Refresh failed but we already show data — keep it, surface a retryable error.
              current.copy(actionError = errorFrom(it))
            } else {
              current.copy(content = Content.Failed(errorFrom(it)))
            }
          }
        }
    }
  }

  /**
   * Run a command [block] that returns the updated contact and apply it
   * instead of a separate reload. A late response for another contact is dropped.
   */
  private fun apply(
    savingNote: Boolean = false,
    // The exact note text that was submitted.
    submittedNote: String? = null,
    resolving: Boolean = false,
    uploading: Boolean = false,
    block: suspend () -> ContactDto,
  ) {
    // Snapshot the contact this command targets: the coroutine may outlive the
    // detail screen, and a late response must never rewrite the next contact.
    val originId = contactId
    // Used only for note saves, to see whether a newer save or switch has happened since this
    // command started.
    val revisionAtStart = noteRevision
    viewModelScope.launch {
      runCatching { block() }
        .onSuccess { fresh ->
          if (contactId != originId) return@onSuccess
          val current = _viewState.value
          // Other commands always hand the server note to the editor. A save's response is
          // accepted only when no newer save or switch happened.
          val acceptNote = !savingNote || revisionAtStart == noteRevision
          val updated = current.applyContact(fresh, acceptNote)
          // The branches are checked in order. Each caller sets at most one flag, so exactly one
          // branch clears its own busy state.
          _viewState.value = if (savingNote && acceptNote) {
            // Text typed while the save was in flight differs from the submitted one and is kept.
            updated.copy(
              noteEditor = updated.noteEditor.complete(submittedNote.orEmpty(), fresh.note.note.orEmpty(), fresh.note.updatedAt),
            )
          } else if (savingNote) {
            // A stale save's note is ignored and only its saving flag is cleared; the editor keeps
            // the newer state.
            updated.copy(noteEditor = current.noteEditor.copy(saving = false))
          } else if (resolving) {
            updated.copy(resolving = false)
          } else if (uploading) {
            updated.copy(uploading = false, actionError = null)
          } else {
            // Commands with no flags (lead status, attach, remove, hide) clear the busy material
            // row.
            updated.copy(materialActionId = null)
          }
        }
        .onFailure { error ->
          if (contactId != originId) return@onFailure
          // Failure clears the busy state and shows the error, but only for the contact the
          // command was sent for.
          val before = _viewState.value
          // The editor is marked failed only if no newer save or switch happened since the command
          // started.
          val current = if (savingNote && revisionAtStart == noteRevision) before.copy(
              noteEditor = before.noteEditor.failed(),
            ) else if (resolving) {
              before.copy(resolving = false)
            } else before
          // The busy material row is cleared on every failure, whichever command failed.
          _viewState.value = current.copy(
            uploading = if (uploading) false else current.uploading,
            materialActionId = null,
            actionError = errorFrom(error),
          )
        }
    }
  }

  /** Server contact → screen state; [acceptNote] decides whether the server note replaces the editor's. */
  private fun ContactUiState.applyContact(
    dto: ContactDto,
    acceptNote: Boolean = true,
  ): ContactUiState {
    // The domain contact is built with the current language and day labels, so a reload after a
    // language change re-localizes it.
    val contact = dto.toDomain(
      contacts.baseUrl,
      resources.language.value.code,
      resources.string(AppString.ChatToday),
      resources.string(AppString.ChatYesterday),
    )
    // Expiry is recomputed at once, not only on the next one-second tick.
    val now = Clock.System.now().toEpochMilliseconds()
    return copy(
      content = Content.Ready(contact),
      meetingWindowExpired = meetingRecordingExpired(contact.recordingWindowEndsAt, now),
      contactMaterials = buildMaterialGroups(contact),
      noteEditor = if (acceptNote) {
        // The server note and its timestamp go to the editor, whose receive decides what to show.
        noteEditor.receive(dto.note.note.orEmpty(), dto.note.updatedAt)
      } else noteEditor,
      leadStatus = contact.leadStatus,
    )
  }

  /** Группы материалов: отправленные файлы, стенд, каталог, скрытые. */
  private fun buildMaterialGroups(contact: Contact): List<ContactMaterialGroup> {
    // Uses labels from the current state, so groups take the language of the latest buildLabels.
    val labels = _viewState.value.labels
    val groups = mutableListOf<ContactMaterialGroup>()

    // Files sent within this contact's events.
    val events = contact.events
      .filter { it.kind == ContactEvent.Kind.FILE && it.file != null }
    // Only file events that carry a file are shown. The shared group is left out when there are
    // none.
    if (events.isNotEmpty()) {
      // Rows are sorted descending by dayKey followed by timeLabel, compared as text.
      groups += ContactMaterialGroup(
        slot = ContactMaterialPlace.SHARED,
        title = labels.filesTitle,
        subtitle = null,
        // Newest first.
        rows = events.sortedByDescending { "${it.dayKey}${it.timeLabel}" }.map { event ->
          val file = event.file!!
          // Only our own files get an attachmentId, which is the handle removeAttachment needs.
          ContactMaterialRow(
            // Only our own files can be removed.
            key = file.attachmentId,
            title = file.title,
            kind = file.kind,
            url = file.url,
            meta = file.sizeLabel,
            sub = listOfNotNull(
              if (event.isOurs) {
                // Our own files fall back to the "you" label when the author has no name.
                event.author?.displayName ?: labels.you
              } else {
                // Another author without a name is left out, because listOfNotNull skips the null.
                event.author?.displayName
              },
              event.dayLabel,
              event.timeLabel,
            ).joinToString(" · "),
            mine = event.isOurs,
            locked = false,
            attachmentId = if (event.isOurs) file.attachmentId else null,
            materialId = null,
            hidden = false,
          )
        },
      )
    }

    // Decides only which hint the catalog subtitle shows.
    val contactLocked = contact.hasLockedMaterials
    // Hidden materials are excluded from the stand and catalog groups and get their own group
    // below.
    val publicCatalog = contact.materials.filterNot(ContactMaterial::hidden)
    // Stand-only materials get their own group, titled with the exhibition name.
    val stand = publicCatalog.filter { it.standOnly }
    if (stand.isNotEmpty()) {
      groups += ContactMaterialGroup(
        slot = ContactMaterialPlace.STAND,
        title = labels.standTitle,
        subtitle = contact.exhibitionName,
        rows = stand.map { it.toRow(labels, contactLocked) },
      )
    }

    // The remaining visible materials form the catalog group.
    val library = publicCatalog.filterNot { it.standOnly }
    if (library.isNotEmpty()) {
      groups += ContactMaterialGroup(
        slot = ContactMaterialPlace.CATALOG,
        title = labels.catalogTitle,
        subtitle = if (contactLocked) labels.materialsLockedHint else labels.catalogHint,
        rows = library.map { it.toRow(labels, contactLocked) },
      )
    }
    // The hidden group covers stand-only and catalog items alike.
    val hidden = contact.materials.filter(ContactMaterial::hidden)
    if (hidden.isNotEmpty()) {
      groups += ContactMaterialGroup(
        slot = ContactMaterialPlace.HIDDEN,
        title = labels.hiddenTitle,
        subtitle = labels.hiddenHint,
        rows = hidden.map { it.toRow(labels, contactLocked) },
      )
    }
    // Group order is shared files, stand, catalog, hidden. Empty groups are left out.
    return groups
  }

  /** `locked` — материал, который бэкенд не отдаёт ссылкой ([ContactMaterial.url] == null). */
  private fun ContactMaterial.toRow(labels: ContactLabels, contactLocked: Boolean) =
    ContactMaterialRow(
      key = id,
      title = title,
      kind = kind,
      url = url,
      meta = sizeLabel,
      sub = sizeLabel.orEmpty(),
      mine = false,
      locked = url == null,
      attachmentId = null,
      materialId = id,
      hidden = hidden,
    )

  /**
   * Every label is read through str, so the result follows resources' current language.
   */
  private fun buildLabels() = ContactLabels(
    guestContactBadge = str(AppString.GuestContactBadge),
    audio = MeetingAudioLabels(
      listen = str(AppString.AudioListen),
      pause = str(AppString.AudioPause),
      resume = str(AppString.AudioResume),
      seek = str(AppString.AudioSeek),
      localHint = str(AppString.AudioLocalHint),
      unavailable = str(AppString.AudioUnavailable),
      deleteAudio = str(AppString.AudioDelete),
      deleteBody = str(AppString.AudioDeleteConfirm),
      close = str(AppString.ActionClose),
    ),
    materialsTitle = str(AppString.ContactMaterialsTitle),
    materialsLockedHint = str(AppString.ContactMaterialsLockedHint),
    privateOpened = str(AppString.MaterialsPrivateOpened),
    filesTitle = str(AppString.ContactFilesTitle),
    filesEmpty = str(AppString.ContactFilesEmpty),
    addFile = str(AppString.ContactAddFile),
    standTitle = str(AppString.ContactStandTitle),
    catalogTitle = str(AppString.ContactCatalogTitle),
    catalogHint = str(AppString.ContactCatalogHint),
    hiddenTitle = str(AppString.ContactHiddenTitle),
    hiddenHint = str(AppString.ContactHiddenHint),
    hideMaterial = str(AppString.ContactMaterialHide),
    restoreMaterial = str(AppString.ContactMaterialRestore),
    showAll = str(AppString.ContactShowAll),
    showLess = str(AppString.ContactShowLess),
    meetingsTitle = str(AppString.ContactMeetingsTitle),
    meetingStart = str(AppString.MeetingRecordAction),
    meetingStop = str(AppString.MeetingStop),
    meetingCancel = str(AppString.MeetingCancel),
    meetingCancelConfirm = str(AppString.MeetingCancelConfirm),
    meetingRecording = str(AppString.MeetingRecording),
    meetingHint = str(AppString.MeetingHint),
    meetingWindowExpired = str(AppString.MeetingRecordingExpired),
    meetingInterruptedTitle = str(AppString.MeetingInterruptedTitle),
    meetingInterruptedBody = str(AppString.MeetingInterruptedBody),
    meetingContinue = str(AppString.MeetingContinue),
    meetingFinish = str(AppString.MeetingFinish),
    meetingWaitingModel = str(AppString.MeetingWaitingModel),
    meetingAudioKept = str(AppString.MeetingAudioKept),
    meetingMicUnavailable = str(AppString.MeetingMicDenied),
    meetingsEmpty = str(AppString.ContactMeetingsSoon),
    summaryTitle = str(AppString.MeetingSummaryTitle),
    readSummary = str(AppString.MeetingSummaryRead),
    retrySummary = str(AppString.MeetingSummaryRetry),
    transcriptTitle = str(AppString.MeetingTranscriptTitle),
    showTranscript = str(AppString.MeetingTranscriptShow),
    hideTranscript = str(AppString.MeetingTranscriptHide),
    onlyYouNotice = str(AppString.MeetingSummaryOnlyYou),
    copyText = str(AppString.MeetingCopyText),
    meetingTooShort = str(AppString.MeetingTooShort),
    you = str(AppString.ContactYou),
    attachTitle = str(AppString.ContactAttachAction),
    attachHint = str(AppString.ContactAttachHint),
    attachCatalog = str(AppString.ContactAttachFromCatalog),
    takePhoto = str(AppString.MaterialsTakePhoto),
    shareGallery = str(AppString.ChatAttachGallery),
    provideFile = str(AppString.MaterialsUpload),
    uploadingFile = str(AppString.MaterialsUploading),
    removeAttachment = str(AppString.ContactAttachRemove),
    privateTitle = str(AppString.ContactPrivateTitle),
    privateHint = str(AppString.ContactPrivateHint),
    noteHint = str(AppString.ContactNoteHint),
    noteSaved = str(AppString.SavedNotice),
    noteManualSaved = str(AppString.ContactNoteSaved),
    noteSavedAt = str(AppString.ContactNoteSavedEarlier),
    leadTitle = str(AppString.ContactLeadTitle),
    openChat = str(AppString.ContactOpenChat),
    confirm = str(AppString.ContactConfirm),
    decline = str(AppString.ContactDecline),
    declineTitle = str(AppString.ContactDeclineTitle),
    declineBody = str(AppString.ContactDeclineBody),
    statusPending = str(AppString.ContactStatusPending),
    statusWaiting = str(AppString.ContactStatusWaiting),
    statusDeclined = str(AppString.ContactStatusDeclined),
    noteSave = str(AppString.ActionSave),
    noteCancel = str(AppString.ActionCancel),
    cardRetry = str(AppString.Retry),
    offlineActionHint = str(AppString.OfflineActionHint),
    offlineEditHint = str(AppString.OfflineEditHint),
    offlinePartialHint = str(AppString.ContactOfflinePartial),
    leadStatuses = listOf(
      str(AppString.LeadNew),
      str(AppString.LeadHot),
      str(AppString.LeadPartner),
      str(AppString.LeadDeferred),
      str(AppString.LeadRejected),
    ),
  )

  /**
   * Fills the scanned-at template with the given value in the current language.
   */
  fun exchangedLabel(value: String) = resources.string(AppString.ContactScannedAt, value)

  /**
   * Shorthand for string keys without format arguments.
   */
  private fun str(key: AppString) =
    resources.string(key)

  private companion object {
    // Preview lines longer than 160 characters are cut to 157, trimmed at the end, and given "…".
    const val PREVIEW_MAX = 160
    // Size of the idle all-zero waveform list.
    const val WAVE_BANDS = 28
    // The first polling delay; each later delay is 1.5 times the previous one.
    const val MEETING_POLL_MS = 4_000L
    // Upper bound for the polling delay once it has grown.
    const val MEETING_POLL_MAX_MS = 20_000L
    // Maximum number of list requests per polling loop.
    const val MEETING_POLL_ATTEMPTS = 20
    // Spectrum poll interval in milliseconds.
    private const val WAVE_TICK_MS = 50L
  }
}
