/*
 * Runs the meeting recording and on-device speech flow inside MainActivity against the stub
 * server. The microphone is a synthetic PCM source set on ShadowAudioRecord, and each test then
 * checks three kinds of result: screen texts, the meetings the stub server stored, and the files
 * under the app's files directory. openContact must run first in the recording tests, since it
 * signs in and lands on the contact card that holds the record button. After it, either
 * installModel or the card's download button puts the speech model in place, and record drives
 * start and stop. The last two tests call the Koin-provided model store and recognizer directly,
 * with no screen.
 */
package com.garderel.android

import android.Manifest
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.garderel.data.dto.CreateMeetingRequest
import com.garderel.data.speech.AudioPlayer
import com.garderel.data.speech.ModelDownloader
import com.garderel.data.speech.NoOpModelDownloader
import com.garderel.data.speech.SpeechModelProfiles
import com.garderel.data.speech.SpeechModelStore
import com.garderel.data.speech.SpeechModelsState
import com.garderel.data.speech.SpeechRecognizer
import com.garderel.android.speech.AndroidSpeechRecognizer
import com.garderel.android.speech.MeetingService
import com.garderel.data.Logger
import com.garderel.data.TokenStorage
import com.garderel.data.speech.VoiceRecorder
import com.garderel.shared.resources.AppString
import com.garderel.stubs.server.ContactSide
import com.garderel.stubs.server.StoredFile
import com.garderel.stubs.server.StubContact
import com.garderel.stubs.server.User
import com.garderel.stubs.server.meetings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.garderel.testing.AppHarness
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Meetings and speech, through MainActivity signed in against the stub server. The microphone is fed
 * through Robolectric's audio-record source: a 440 Hz tone, so the transcriber stand-in finds voiced stretches.
 * Every test that loads the native transcriber is in this class (one Robolectric sandbox). The model download
 * moves its files into place with `Os.rename`, which Robolectric gives through ShadowLinuxRename (robolectric.properties).
 */
@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    /**
     * Each test reaches the stub server (app.server), the Compose rule (app.compose) and localized
     * texts (app.text) through this one rule.
     */
    @get:Rule val app = AppHarness()

    /**
     * The audio source is set on the ShadowAudioRecord class, not on one recorder, so without this
     * a test's Mic would still feed the next test in the same sandbox.
     */
    @After fun clearMic() = ShadowAudioRecord.clearSource()

    /** The microphone gives [seconds] of audio (a tone where [voiced]), then nothing; [dead] makes it fail once. */
    private inner class Mic(private val seconds: Double, private val voiced: (Double) -> Boolean = { true }) :
        ShadowAudioRecord.AudioRecordSource {
        // Set by the test thread and read by whichever thread reads the AudioRecord, hence
        // volatile.
        @Volatile var dead = false
        // Samples already handed out; it is both the read position and the time base of the tone.
        private var at = 0L

        // Fills little-endian 16-bit mono samples and returns the bytes written, 0 once the audio
        // is used up, or ERROR_DEAD_OBJECT for one read after dead is set.
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // The flag resets as the error is returned, so exactly one read fails and later reads
            // go on from the same sample.
            if (dead) return AudioRecord.ERROR_DEAD_OBJECT.also { dead = false }
            // Remaining samples, e.g. 12 s gives 12 × 16000 = 192000 in all.
            val left = (seconds * RATE).toLong() - at
            // Past the end it keeps answering 0; the short sleep stops a reader that loops on
            // reads from spinning.
            if (left <= 0) return 0.also { Thread.sleep(10) }
            // Samples that fit in the buffer (two bytes each), capped at what is left: a 3200-byte
            // request gives 1600 samples.
            val n = minOf(sizeInBytes / 2L, left).toInt()
            for (i in 0 until n) {
                val t = (at + i) / RATE.toDouble()
                // Tone amplitude 8000 stays inside the signed 16-bit range; unvoiced instants are
                // exact zeros, i.e. silence.
                val v = if (voiced(t)) (8000 * sin(2 * PI * 440 * t)).toInt() else 0
                // Low byte first, then the high byte; shr keeps the sign, so negative samples come
                // out as two's complement.
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            at += n
            return n * 2
        }
    }

    /**
     * Returns the Mic so a test can later set dead on it.
     */
    private fun feedMic(seconds: Double, voiced: (Double) -> Boolean = { true }) =
        Mic(seconds, voiced).also { ShadowAudioRecord.setSource(it) }

    /** Signs a new user in and opens, by its link, an active contact with another organisation ([before] runs first). */
    private fun openContact(before: (User, String) -> Unit = { _, _ -> }) {
        val email = app.account()
        val store = app.server.store
        val user = store.userByEmail(email)!!
        // A second organisation, so the contact has two distinct sides.
        val other = store.register(AppHarness.newEmail(), AppHarness.PASSWORD, "Partner Org", "7700000001")
        // The contact is written straight into the stub server's contacts, active, so its card
        // offers recording.
        val contact = StubContact(UUID.randomUUID().toString(), "exh-1", ContactSide(user), ContactSide(other), store.clock.now())
            .apply { status = "active" }
        app.server.contacts.contacts[contact.id] = contact
        // Runs after the contact exists but before the app starts, so anything it adds on the
        // server (such as a meeting) is there when the card first loads.
        before(user, contact.id)
        // Granted before launch, so recording starts with no permission prompt.
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
        // Opening the card by its deep link; waiting for the record action confirms it has loaded.
        app.restart("garderel://contacts/${contact.id}")
        app.waitForText(app.text(AppString.MeetingRecordAction))
    }

    /** The speech model, downloaded from the stub server by the app's own store. */
    private fun installModel() = assertTrue(runBlocking { KoinPlatform.getKoin().get<SpeechModelStore>().download() })

    /** Records [seconds] of the fed microphone from the open contact card, runs [beforeStop], and stops. */
    private fun record(seconds: Int, voiced: (Double) -> Boolean = { true }, beforeStop: () -> Unit = {}) {
        feedMic(seconds.toDouble(), voiced)
        app.tap(app.text(AppString.MeetingRecordAction))
        // Expected timer text built as 0: plus two-digit seconds, e.g. 5 gives 0:05 and 12 gives
        // 0:12.
        app.waitForText("0:${seconds.toString().padStart(2, '0')}")
        // Runs while the recording is still going.
        beforeStop()
        app.tap(app.text(AppString.MeetingStop))
    }

    /** The system's word that the default network is lost ([online] false) or back. */
    private fun network(online: Boolean) {
        val manager = app.app.getSystemService(ConnectivityManager::class.java)!!
        // Calls each callback the app registered, passing the shadow's active network, which must
        // exist.
        shadowOf(manager).networkCallbacks.forEach { if (online) it.onAvailable(manager.activeNetwork!!) else it.onLost(manager.activeNetwork!!) }
    }

    /**
     * Recording files the app keeps; orEmpty covers the folder not existing yet.
     */
    private fun recordings() = File(app.app.filesDir, "meetings").listFiles().orEmpty().toList()

    @Test fun recordAMeetingInTheForegroundWithAMovingWaveThenStop() {
        openContact()
        record(12) {
            // Some spectrum bin is above zero while the tone plays, i.e. the wave moves.
            assertTrue(KoinPlatform.getKoin().get<VoiceRecorder>().spectrum().any { it > 0f })
            // The service the app started goes to the foreground, its notification opening the recording.
            val intent = shadowOf(app.app).nextStartedService
            assertEquals(MeetingService::class.java.name, intent.component?.className)
            val service = Robolectric.buildService(MeetingService::class.java, intent).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            assertTrue(shadowOf(notification.contentIntent).savedIntent.getBooleanExtra(MeetingService.EXTRA_OPEN_RECORDING, false))
        }
        // Kept, it waits for the speech model.
        app.waitForText(app.text(AppString.MeetingNeedsModel))
        assertFalse(KoinPlatform.getKoin().get<VoiceRecorder>().isRecording())
        assertEquals(1, recordings().size)
    }

    @Test fun aMeetingIsTranscribedOnTheDeviceAndSentOnceTheNetworkReturns() {
        openContact()
        // The contact card offers the missing speech model.
        app.tap(app.text(AppString.MeetingModelDownload, "").substringBefore("(").trim(), substring = true)
        app.compose.waitUntil(15_000) { KoinPlatform.getKoin().get<SpeechModelStore>().state.value == SpeechModelsState.Ready }
        // Three voiced stretches (3 s of tone, 1 s of silence); the network goes before the recording stops.
        record(12, voiced = { t -> t % 4 < 3 }) {
            // Server down and network lost before the stop, so the finished meeting cannot be sent
            // yet.
            app.server.stop()
            network(online = false)
        }
        app.waitForText(app.text(AppString.MeetingStageSending))
        assertTrue(app.server.meetings.meetings.isEmpty())
        // The server comes back first, so the resend prompted by the network callback can reach
        // it.
        app.server.restart()
        network(online = true)
        app.waitForText("[speech ", substring = true)
        val sent = app.server.meetings.meetings.values.single()
        // One transcript marker of the form "[speech a-b s]" per voiced stretch.
        assertEquals(3, Regex("\\[speech [0-9.]+-[0-9.]+ s]").findAll(sent.transcript).count())
        assertEquals(12, sent.durationSeconds)
    }

    @Test fun aSentRecordingPlaysSeeksAndIsDeleted() {
        openContact()
        installModel()
        record(12)
        app.waitForText("[speech ", substring = true)
        val file = recordings().single()
        // Gives ShadowMediaPlayer a 12000 ms duration with no preparation delay for this file, so
        // the player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(12_000, 0))
        app.tap(app.text(AppString.AudioListen))
        app.waitForText(app.text(AppString.AudioPause))
        // Paused, the player stays where the seek puts it: half of 12 s.
        app.tap(app.text(AppString.AudioPause))
        app.waitForText(app.text(AppString.AudioResume))
        // SetProgress takes a fraction: 0.5 of 12 s is the 6 s checked below.
        app.inView(hasContentDescription(app.text(AppString.AudioSeek))).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        val player = KoinPlatform.getKoin().get<AudioPlayer>()
        // The main looper is idled on each poll so the player's posted work runs before the
        // position is read.
        app.compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { player.position() }.seconds == 6.0 }
        // The first click only asks for confirmation; the tap on the second Delete text confirms.
        app.inView(hasContentDescription(app.text(AppString.AudioDelete))).performClick()
        app.tap(app.text(AppString.AudioDelete))
        app.compose.waitUntil(10_000) { !file.exists() }
        // The transcript stays after the audio file is gone; only the Listen control disappears.
        app.waitForText("[speech ", substring = true)
        assertTrue(app.compose.onAllNodesWithText(app.text(AppString.AudioListen)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aFailedSummaryIsRetried() {
        openContact { user, contactId ->
            app.server.meetings.summarizerDown = true
            app.server.meetings.create(user, contactId, CreateMeetingRequest("We agreed on a pilot. Delivery in May.", durationSeconds = 60), "ref-1")
        }
        app.waitForText(app.text(AppString.MeetingSummaryFailed))
        app.server.meetings.summarizerDown = false
        app.tap(app.text(AppString.MeetingSummaryRetry))
        app.waitForText("We agreed on a pilot. Delivery in May.")
    }

    @Test fun theSpeechModelDownloadsACheckFindsNoUpdateAndDeleteRemovesIt() {
        val email = app.account()
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
        app.inView(hasContentDescription(app.text(AppString.ProfileTitle))).performClick()
        app.waitForText(app.text(AppString.SpeechModelsNotInstalled))
        // Same bare download label as above, without the size.
        val download = app.text(AppString.MeetingModelDownload, "").substringBefore("(").trim()
        app.waitForText(download, substring = true)
        app.tap(download, substring = true)
        app.waitForText(app.text(AppString.SpeechModelsReady))
        val pack = File(app.app.filesDir, "stt-models/packs/stub-rnnt-1")
        // The encoder file arrived whole, at the length the stub server serves.
        assertEquals(48_000L, File(pack, "encoder.int8.onnx").length())
        // A check right after download finds nothing newer, so the update text never shows.
        app.tap(app.text(AppString.SpeechModelsCheckUpdates))
        app.waitForText(app.text(AppString.SpeechModelsReady))
        assertTrue(app.compose.onAllNodesWithText(app.text(AppString.SpeechModelsUpdateAvailable)).fetchSemanticsNodes().isEmpty())
        app.inView(hasContentDescription(app.text(AppString.SpeechModelsDelete))).performClick()
        app.tap(app.text(AppString.SpeechModelsDelete))
        app.waitForText(app.text(AppString.SpeechModelsNotInstalled))
        // Deleting removes the whole pack folder, not only the listed state.
        assertFalse(pack.exists())
    }

    @Test fun tooShortAndCancelledRecordingsAreDiscardedAndAnInterruptedOneContinues() {
        openContact()
        // Five seconds is too short: nothing is kept.
        record(5)
        app.waitForText(app.text(AppString.MeetingTooShort))
        assertTrue(recordings().isEmpty())
        // Cancel, confirmed in its dialog, drops the recording.
        feedMic(3.0)
        app.tap(app.text(AppString.MeetingRecordAction))
        app.waitForText("0:03")
        app.tap(app.text(AppString.MeetingCancel))
        // Two Cancel texts are clickable; the last one is the dialog's confirm button.
        app.compose.onAllNodes(hasClickAction() and hasText(app.text(AppString.MeetingCancel))).onLast().performClick()
        app.waitForText(app.text(AppString.MeetingRecordAction))
        assertTrue(recordings().isEmpty())
        // The microphone fails mid-recording: the meeting is interrupted, continues, and is kept when stopped.
        val mic = feedMic(12.0)
        app.tap(app.text(AppString.MeetingRecordAction))
        app.waitForText("0:12")
        // One failed read interrupts the recording; the next reads go on, so continuing resumes
        // it.
        mic.dead = true
        app.waitForText(app.text(AppString.MeetingInterruptedTitle))
        app.tap(app.text(AppString.MeetingContinue))
        app.waitForText(app.text(AppString.MeetingStop))
        app.tap(app.text(AppString.MeetingStop))
        // The kept meeting lists its 12 s duration.
        app.waitForText("0:12", substring = true)
        assertEquals(1, recordings().size)
    }

    @Test fun theRecognizerNeedsTheModelReportsChunkProgressAndGivesBlankTextForSilence() {
        // The folder is named as a model version, since the profile below is looked up by
        // dir.name.
        val dir = File(app.app.filesDir, "recognizer-test/stub-rnnt-1").apply { mkdirs() }
        // Delegates everything to NoOpModelDownloader except the models folder.
        val downloader = object : ModelDownloader by NoOpModelDownloader { override fun modelsDir() = dir.path }
        val recognizer = AndroidSpeechRecognizer(app.app, downloader, KoinPlatform.getKoin().get<Logger>())
        // Five seconds voiced except 2–3 s: two stretches, 0–2 and 3–5 s.
        val speech = wav(File(dir, "speech.wav"), 5.0) { t -> t < 2 || t >= 3 }
        assertFalse(recognizer.isReady)
        // With no model files the recognizer refuses with speech_unavailable instead of running.
        assertEquals("speech_unavailable", runBlocking { recognizer.transcribe(speech, {}, { false }) }.errorMessage)
        // isReady turns true once each file the version's profile requires exists in the folder.
        SpeechModelProfiles.forVersion(dir.name).requiredFiles.forEach { File(dir, it).writeText("stand-in") }
        assertTrue(recognizer.isReady)
        val progress = mutableListOf<Float>()
        val result = runBlocking { recognizer.transcribe(speech, { progress += it }, { false }) }
        assertTrue(result.completed)
        assertEquals(2, Regex("\\[speech ").findAll(result.text).count())
        // This 5 s file gives a single progress report, of 1.
        assertEquals(listOf(1f), progress)
        val silence = runBlocking { recognizer.transcribe(wav(File(dir, "silence.wav"), 3.0) { false }, {}, { false }) }
        assertTrue(silence.completed && silence.text.isBlank())
        // When the third argument answers true, the result comes back not completed.
        assertFalse(runBlocking { recognizer.transcribe(speech, {}, { true }) }.completed)
    }

    @Test fun aCorruptedModelFileIsRefusedAndDownloadedAgain() {
        val user = app.server.store.userByEmail(app.account())!!
        // Tokens saved directly sign the store's requests in, with no screen involved.
        val (access, refresh) = app.server.store.issueTokens(user)
        KoinPlatform.getKoin().get<TokenStorage>().save(access, refresh, user.id)
        val models = KoinPlatform.getKoin().get<SpeechModelStore>()
        val recognizer = KoinPlatform.getKoin().get<SpeechRecognizer>()
        // Server file key: the manifest URL without its /files/ prefix.
        val path = app.server.meetings.manifest().files.first().url.removePrefix("/files/")
        val good = app.server.store.files.getValue(path)
        // Same length, one byte in the middle changed, so a refusal has to come from the content.
        val bad = good.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        app.server.store.files[path] = StoredFile(bad, good.contentType)
        assertFalse(runBlocking { models.download() })
        assertEquals(SpeechModelsState.Failed, models.state.value)
        assertFalse(recognizer.isReady)
        // The good bytes back in place, a second download succeeds and readiness follows.
        app.server.store.files[path] = good
        assertTrue(runBlocking { models.download() })
        assertTrue(recognizer.isReady)
    }

    /** A mono 16 kHz PCM16 WAV of [seconds], the tone where [voiced]; its path. */
    private fun wav(file: File, seconds: Double, voiced: (Double) -> Boolean): String {
        // Two bytes per sample: 5 s gives 160000 bytes.
        val pcm = ByteArray((seconds * RATE).toInt() * 2)
        val mic = Mic(seconds, voiced)
        // One read fills the whole buffer, because it asks for exactly all samples of the Mic.
        mic.readInByteArray(pcm, 0, pcm.size, true)
        // Standard 44-byte RIFF/WAVE header: PCM format 1, one channel, byte rate RATE × 2 =
        // 32000, block align 2, 16 bits, then the data size.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
        file.writeBytes(header.array() + pcm)
        return file.path
    }

    private companion object {
        /**
         * Samples per second of every synthetic audio here, the Mic's and the WAV header's.
         */
        const val RATE = 16_000
    }
}
