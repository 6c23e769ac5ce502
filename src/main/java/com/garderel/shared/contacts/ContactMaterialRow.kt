package com.garderel.shared.contacts

/**
 * url, sizeLabel, attachmentId and snapshotId may be null; subtitle never is.
 */
data class ContactMaterialRow(
    val id: String,
    val title: String,
    val kind: String,
    val url: String?,
    val sizeLabel: String?,
    val subtitle: String,
    val isOurs: Boolean,
    val locked: Boolean,
    val attachmentId: String?,
    val snapshotId: String?,
    val hidden: Boolean,
)
