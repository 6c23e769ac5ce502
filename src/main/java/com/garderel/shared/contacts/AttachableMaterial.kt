package com.garderel.shared.contacts

/** A catalogue material that can be attached to a contact. */
data class AttachableMaterial(
    val id: String,
    val title: String,
    val kind: String,
    val alreadyAttached: Boolean,
)
