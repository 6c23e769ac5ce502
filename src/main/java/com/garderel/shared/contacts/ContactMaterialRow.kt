package com.garderel.shared.contacts

/**
 * url, meta, attachmentId and materialId may be null; sub never is.
 */
data class ContactMaterialRow(
    val key: String,
    val title: String,
    val kind: String,
    val url: String?,
    val meta: String?,
    val sub: String,
    val mine: Boolean,
    val locked: Boolean,
    val attachmentId: String?,
    val materialId: String?,
    val hidden: Boolean,
)
