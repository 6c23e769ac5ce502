/*
 * Builds a Koin module that binds the four speech interfaces to Android implementations, each a
 * single created on first request and shared afterwards. All take the given context; the
 * downloader and recognizer also resolve Logger from the graph, and the recognizer receives the
 * same ModelDownloader singleton.
 */
package com.garderel.android.speech

import android.content.Context
import com.garderel.data.Logger
import com.garderel.data.speech.AudioPlayer
import com.garderel.data.speech.ModelDownloader
import com.garderel.data.speech.SpeechRecognizer
import com.garderel.data.speech.VoiceRecorder
import org.koin.core.module.Module
import org.koin.dsl.module

/** Android bindings for the speech / transcription seams (platform deps via Context). */
fun speechModule(context: Context): Module = module {
    single<AudioPlayer> { AndroidAudioPlayer(context) }
    single<VoiceRecorder> { AndroidVoiceRecorder(context) }
    single<ModelDownloader> { AndroidModelDownloader(context, get<Logger>()) }
    single<SpeechRecognizer> {
        AndroidSpeechRecognizer(context, get<ModelDownloader>(), get<Logger>())
    }
}
