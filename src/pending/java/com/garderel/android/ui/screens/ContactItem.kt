package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.ContactsScope

class ContactItem(
    private val items: List<Contact>,
    private val createdBy: (Contact) -> String,
    private val contactsScope: ContactsScope,
    private val onOpenContact: (String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val contact = items[index]
        // Folders is matched by equality, Exhibition by type, so every Exhibition value hides the
        // dot.
        ContactRow(
            contact = contact,
            createdBy = createdBy,
            showUnreadDot = contactsScope != ContactsScope.Folders && contactsScope !is ContactsScope.Exhibition,
            onOpen = { onOpenContact(contact.id) }
        )
    }
}
