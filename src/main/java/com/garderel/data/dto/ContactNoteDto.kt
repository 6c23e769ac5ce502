package com.garderel.data.dto

import kotlinx.serialization.Serializable

/** The private note on a contact and its lead stage; all absent on a contact without a note. */
@Serializable
data class ContactNoteDto(
    val note: String? = null,
    val leadStatus: String? = null,
    val updatedAt: String? = null,
)
