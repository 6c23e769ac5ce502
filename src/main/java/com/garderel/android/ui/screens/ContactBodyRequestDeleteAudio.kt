/*
 * Adapts ContactViewModel.requestDeleteAudio into a (String) -> Unit, passing the audio string
 * through unchanged.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class ContactBodyRequestDeleteAudio(private val receiver: ContactViewModel) : (String) -> Unit {
    override fun invoke(audio: String) {
        receiver.requestDeleteAudio(audio)
    }
}
