package com.garderel.shared.contacts

/** A per-exhibition folder with its item and pending counts. */
data class ContactFolder(
    val exhibitionId: String,
    val name: String,
    val city: String?,
    val coverUrl: String?,
    val datesLabel: String,
    val isLive: Boolean,
    val count: Int,
    val pending: Int,
)
