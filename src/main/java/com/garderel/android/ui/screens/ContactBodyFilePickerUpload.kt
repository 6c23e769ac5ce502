/*
 * Adapts ContactViewModel.uploadAttachment into a three-argument function, passing bytes, name and
 * type through unchanged, in that order.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class ContactBodyFilePickerUpload(private val receiver: ContactViewModel) : (ByteArray, String, String) -> Unit {
    override fun invoke(bytes: ByteArray, name: String, type: String) {
        receiver.uploadAttachment(bytes, name, type)
    }
}
