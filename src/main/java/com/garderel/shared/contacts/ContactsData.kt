package com.garderel.shared.contacts

/** Contact folders, pending contacts and a total count. */
data class ContactsData(
    val folders: List<ContactFolder>,
    val pending: List<Contact>,
    val total: Int,
)
