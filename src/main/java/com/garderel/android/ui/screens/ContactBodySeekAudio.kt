/*
 * Adapts ContactViewModel.seekAudio into a (Float) -> Unit; the position is forwarded without
 * clamping or scaling.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class ContactBodySeekAudio(private val receiver: ContactViewModel) : (Float) -> Unit {
    override fun invoke(position: Float) {
        receiver.seekAudio(position)
    }
}
