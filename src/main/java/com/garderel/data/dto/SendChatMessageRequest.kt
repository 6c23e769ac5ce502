/*
 * Serializable request body holding the message text and an optional clientRef string, which
 * defaults to null.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SendChatMessageRequest(
    val body: String,
    val clientRef: String? = null,
)
