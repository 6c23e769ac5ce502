package com.garderel.shared.contacts

/** What the Contacts tab lists: the exhibition folders, all contacts, or one exhibition's. */
sealed interface ContactsScope {
    data object Folders : ContactsScope
    data object All : ContactsScope
    data class Exhibition(val id: String, val name: String) : ContactsScope
}
