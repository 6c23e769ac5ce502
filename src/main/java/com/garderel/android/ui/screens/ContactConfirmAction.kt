/*
 * Binds one contact to a confirm callback, as a no-argument handler passing the contact's id.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.Contact

internal class ContactConfirmAction(
    private val onConfirmContact: (String) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onConfirmContact(contact.id)
    }
}
