package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments and returns Unit, matching arity 0 and the "()V" descriptor.
 */
private class DownloadSpeechModelReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "downloadSpeechModel", "downloadSpeechModel()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as HomeViewModel).downloadSpeechModel()
    }
}
