/*
 * Binds one contact to a decline callback, as a no-argument handler passing the contact's id.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.Contact

internal class ContactDeclineAction(
    private val onDeclineContact: (String) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onDeclineContact(contact.id)
    }
}
