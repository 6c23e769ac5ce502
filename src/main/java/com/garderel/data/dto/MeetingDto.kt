/*
 * Carries one meeting record in serialized form; only id and contactId are required.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing durationSeconds becomes 0, a missing status becomes "processing", and
 * timestamps stay unparsed strings.
 */
@Serializable
data class MeetingDto(
    val id: String,
    val contactId: String,
    val createdByUserId: String? = null,
    val startedAt: String? = null,
    val durationSeconds: Int = 0,
    val status: String = "processing",
    val transcript: String? = null,
    val summary: String? = null,
    val materialId: String? = null,
    val normalizedTranscriptMaterialId: String? = null,
    val errorMessage: String? = null,
    val createdAt: String? = null,
)
