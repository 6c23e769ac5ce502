package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garderel.android.ui.theme.spacingM
import com.garderel.shared.contacts.Contact
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeUiState

/**
 * Draws one pending-contact card per list index, with open, confirm and decline handlers.
 */
fun PendingContactsItem(
    items: List<*>,
    labels: HomeLabels,
    state: HomeUiState,
    onOpenContact: (String) -> Unit,
    onConfirmContact: (String) -> Unit,
    onDeclineContact: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // Throws if items holds anything other than Contact at this index.
    val contact = items[index] as Contact
    HomePendingContactCard(
        contact = contact,
        labels = labels,
        offline = state.offline,
        // Only the card whose id equals busyContactId is marked busy.
        busy = state.busyContactId == contact.id,
        onOpen = ContactOpenAction(onOpenContact, contact),
        onConfirm = ContactConfirmAction(onConfirmContact, contact),
        onDecline = ContactDeclineAction(onDeclineContact, contact),
        modifier = Modifier.padding(horizontal = spacingM),
    )
}
