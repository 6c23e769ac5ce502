/*
 * Serializable result pairing an ok flag, true when omitted, with an optional ThreadDto.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReadChatResult(
    val ok: Boolean = true,
    val thread: ThreadDto? = null
)
