/*
 * Holds a serializable summary of one exhibition's contact folder, with its dates, phase and
 * contact counts.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is missing; other fields fall back to their
 * defaults.
 */
@Serializable
data class ContactFolderDto(
    val exhibitionId: String,
    val name: String,
    val city: String? = null,
    val startDate: String,
    val endDate: String,
    val coverUrl: String? = null,
    val phase: String = "current",
    val isLive: Boolean = false,
    val count: Int = 0,
    val pending: Int = 0,
    val lastContactAt: String? = null,
)
