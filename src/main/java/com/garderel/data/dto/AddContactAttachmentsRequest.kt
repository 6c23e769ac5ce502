/*
 * Serializable request body of material ids plus an optional clientRef, null when omitted.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddContactAttachmentsRequest(
    val materialIds: List<String>,
    val clientRef: String? = null,
)
