/*
 * Builds the card for each index of the pending contacts list. A card is busy while
 * state.busyContactId equals its contact's id, and confirming passes that id on. Declining only
 * writes the id into the shared declining state, so whatever reads that state acts on it.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.ContactsLabels
import com.garderel.shared.contacts.ContactsUiState

fun PendingContactItem(
    items: List<Contact>,
    labels: ContactsLabels,
    state: ContactsUiState,
    onOpenContact: (String) -> Unit,
    onConfirm: (String) -> Unit,
    declining: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val contact = items[index]
    PendingContactCard(
        contact = contact,
        labels = labels,
        offline = state.offline,
        busy = state.busyContactId == contact.id,
        onOpen = { onOpenContact(contact.id) },
        onConfirm = { onConfirm(contact.id) },
        onDecline = { declining.value = contact.id }
    )
}
