package com.garderel.android

import android.Manifest
import android.media.AudioRecord
import com.garderel.android.speech.MeetingService
import com.garderel.data.speech.VoiceRecorder
import com.garderel.shared.resources.AppString
import com.garderel.stubs.server.ContactSide
import com.garderel.stubs.server.StubContact
import com.garderel.testing.AppHarness
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Meetings and speech (issue 14), through MainActivity signed in against the stub server. The microphone is fed
 * through Robolectric's audio-record source: a 440 Hz tone, so the transcriber stand-in finds voiced stretches.
 * Every test that loads the native transcriber is in this class (one Robolectric sandbox).
 */
@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    @get:Rule val app = AppHarness()

    @After fun clearMic() = ShadowAudioRecord.clearSource()

    /** The microphone gives [seconds] of audio (a tone where [voiced]), then nothing; [dead] makes it fail once. */
    private inner class Mic(private val seconds: Double, private val voiced: (Double) -> Boolean = { true }) :
        ShadowAudioRecord.AudioRecordSource {
        @Volatile var dead = false
        private var at = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (dead) return AudioRecord.ERROR_DEAD_OBJECT.also { dead = false }
            val left = (seconds * RATE).toLong() - at
            if (left <= 0) return 0.also { Thread.sleep(10) }
            val n = minOf(sizeInBytes / 2L, left).toInt()
            for (i in 0 until n) {
                val t = (at + i) / RATE.toDouble()
                val v = if (voiced(t)) (8000 * sin(2 * PI * 440 * t)).toInt() else 0
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            at += n
            return n * 2
        }
    }

    private fun feedMic(seconds: Double, voiced: (Double) -> Boolean = { true }) =
        Mic(seconds, voiced).also { ShadowAudioRecord.setSource(it) }

    /** Signs a new user in and opens, by its link, an active contact with another organisation. */
    private fun openContact(): String {
        val email = app.account()
        val store = app.server.store
        val other = store.register(AppHarness.newEmail(), AppHarness.PASSWORD, "Partner Org", "7700000001")
        val contact = StubContact(
            UUID.randomUUID().toString(), "exh-1", ContactSide(store.userByEmail(email)!!), ContactSide(other), store.clock.now(),
        ).apply { status = "active" }
        app.server.contacts.contacts[contact.id] = contact
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.launch()
        app.signIn(email)
        app.waitForText(app.text(AppString.TabExhibitions))
        app.restart("garderel://contacts/${contact.id}")
        app.waitForText(app.text(AppString.MeetingRecordAction))
        return contact.id
    }

    @Test fun recordAMeetingInTheForegroundWithAMovingWaveThenStop() {
        openContact()
        feedMic(12.0)
        app.tap(app.text(AppString.MeetingRecordAction))
        app.waitForText(app.text(AppString.MeetingRecording))
        app.waitForText("0:12")
        val recorder = KoinPlatform.getKoin().get<VoiceRecorder>()
        assertTrue(recorder.spectrum().any { it > 0f })
        // The service the app started goes to the foreground, its notification opening the recording.
        val intent = shadowOf(app.app).nextStartedService
        assertEquals(MeetingService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(MeetingService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertTrue(shadowOf(notification.contentIntent).savedIntent.getBooleanExtra(MeetingService.EXTRA_OPEN_RECORDING, false))
        app.tap(app.text(AppString.MeetingStop))
        app.waitForText(app.text(AppString.MeetingRecordAction))
        assertFalse(recorder.isRecording())
    }

    private companion object {
        const val RATE = 16_000
    }
}
