package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel

/** The reference `receiver::downloadSpeechModel`, bound to a HomeViewModel. */
internal fun DownloadSpeechModelReference(receiver: HomeViewModel): () -> Unit = receiver::downloadSpeechModel
