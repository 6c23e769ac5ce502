/*
 * Serializable manifest with a required version; missing files and totalBytes decode as an empty
 * list and zero.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class SttManifestDto(
    val version: String,
    val files: List<SttFileDto> = emptyList(),
    val totalBytes: Long = 0,
)
