/*
 * Holds a contact's identity and profile fields; only email has a default, null.
 */
package com.garderel.shared.contacts

data class ContactPerson(
    val id: String,
    val email: String? = null,
    val displayName: String,
    val position: String?,
    val avatarUrl: String?,
)
