/*
 * Builds the row content for each index of a contact list. Each call takes the contact at that
 * index and draws it as a ContactRow, and a click passes the contact's id to onOpenContact.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.ContactPerson
import com.garderel.shared.contacts.ContactsScope

fun ContactItem(
    items: List<Contact>,
    createdBy: (ContactPerson) -> String,
    contactsScope: ContactsScope,
    onOpenContact: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val contact = items[index]
    ContactRow(
        contact = contact,
        createdBy = createdBy,
        showExhibition = contactsScope != ContactsScope.Folders && contactsScope !is ContactsScope.Exhibition,
        onClick = { onOpenContact(contact.id) }
    )
}
