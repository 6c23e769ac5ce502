/*
 * Adapts ContactViewModel.toggleAudio into a (String) -> Unit, forwarding the audio string
 * unchanged on each call.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class ContactBodyToggleAudioFromList(private val receiver: ContactViewModel) : (String) -> Unit {
    override fun invoke(audio: String) {
        receiver.toggleAudio(audio)
    }
}
