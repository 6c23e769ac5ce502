/*
 * Serializable body with one optional lastMessageId, which decodes as null when the field is
 * absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReadChatRequest(
    val lastMessageId: String? = null
)
