package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garderel.shared.contacts.Contact
import com.garderel.shared.contacts.ContactsLabels
import com.garderel.shared.contacts.ContactsUiState

/**
 * Row for one pending contact, looked up by index in items.
 */
class PendingContactItem(
    private val items: List<Contact>,
    private val labels: ContactsLabels,
    private val state: ContactsUiState,
    private val onOpenContact: (String) -> Unit,
    private val onConfirm: (String) -> Unit,
    private val declining: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val contact = items[index]
        // Busy only when busyContactId equals this id, so null marks none busy. Decline only
        // stores the id in declining and starts no action itself.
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
}
