package com.garderel.shared.contacts

/** A material shared with a contact, with its visibility flags. */
data class ContactMaterial(
    val id: String,
    /** The material this row refers to, if any. */
    val sourceMaterialId: String?,
    val title: String,
    val kind: String,
    val url: String?,
    val sizeLabel: String?,
    val isPrivate: Boolean,
    val standOnly: Boolean,
    val hidden: Boolean,
)
