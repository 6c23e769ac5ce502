/*
 * Binds one contact to an open callback, as a no-argument handler passing its id.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.Contact

internal class ContactOpenAction(
    private val onOpenContact: (String) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onOpenContact(contact.id)
    }
}
