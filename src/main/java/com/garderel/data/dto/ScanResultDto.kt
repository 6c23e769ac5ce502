/*
 * Serializable scan result carrying an outcome plus optional company, contact and candidate
 * details.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: null, an empty list, or true for both flags.
 */
@Serializable
data class ScanResultDto(
    val outcome: String,
    val companyId: String? = null,
    val reason: String? = null,
    val contact: ContactDto? = null,
    val candidates: List<ContactExhibitionDto> = emptyList(),
    val scannerIsStandOperator: Boolean = true,
    val standReached: Boolean = true,
)
