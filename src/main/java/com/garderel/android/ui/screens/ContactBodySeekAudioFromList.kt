/*
 * Forwards the Float position unchanged to ContactViewModel.seekAudio, with no clamping or scaling
 * on the way.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class ContactBodySeekAudioFromList(private val receiver: ContactViewModel) : (Float) -> Unit {
    override fun invoke(position: Float) {
        receiver.seekAudio(position)
    }
}
