/*
 * Serializable list of contact folders with total and pending counts; absent fields decode as
 * empty or zero.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContactFoldersDto(
    val folders: List<ContactFolderDto> = emptyList(),
    val total: Int = 0,
    val pending: Int = 0,
)
