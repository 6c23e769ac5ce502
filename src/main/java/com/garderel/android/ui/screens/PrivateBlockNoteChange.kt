/*
 * Adapts ContactViewModel.onNoteChange into a (String) -> Unit, forwarding each note value
 * unchanged.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class PrivateBlockNoteChange(private val receiver: ContactViewModel) : (String) -> Unit {
    override fun invoke(note: String) {
        receiver.onNoteChange(note)
    }
}
