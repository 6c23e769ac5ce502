/*
 * Serializable file entry where only name is required; absent sizes decode as 0 and absent sha256
 * or url as empty strings.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class SttFileDto(
    val name: String,
    val sizeBytes: Long = 0,
    val downloadSizeBytes: Long = 0,
    val sha256: String = "",
    val url: String = "",
)
