/*
 * Turns a contact key function into one that takes an index; an index outside items throws.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.Contact

class ContactsKeyByIndex(
    private val key: (Contact) -> String,
    private val items: List<Contact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
