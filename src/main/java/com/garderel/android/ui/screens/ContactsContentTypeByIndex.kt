/*
 * Turns a contact content-type function into one that takes an index, reading the contact from
 * items.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.Contact

class ContactsContentTypeByIndex(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
