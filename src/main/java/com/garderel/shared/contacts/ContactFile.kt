package com.garderel.shared.contacts

/** An attachment together with the material it refers to. */
data class ContactFile(
    val attachmentId: String,
    val materialId: String,
    val title: String,
    val kind: String,
    val url: String?,
    val sizeLabel: String?,
)
