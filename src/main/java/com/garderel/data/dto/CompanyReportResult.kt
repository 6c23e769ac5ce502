/*
 * Serializable holder for an id, a status and an alreadyOpen flag.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Input without alreadyOpen still decodes, with the flag set to false.
 */
@Serializable
data class CompanyReportResult(
    val id: String,
    val status: String,
    val alreadyOpen: Boolean = false,
)
