package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderel.shared.contacts.Contact

/**
 * Draws one contact card per list index.
 */
fun ContactsItem(
    items: List<*>,
    onOpenContact: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // Throws if the element at this index is not a Contact.
    val contact = items[index] as Contact
    HomeContactCard(contact = contact, onClick = ContactListOpenAction(onOpenContact, contact))
}
