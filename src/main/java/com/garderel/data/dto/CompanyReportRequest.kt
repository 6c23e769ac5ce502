package com.garderel.data.dto

import kotlinx.serialization.Serializable

// ── Company Report ────────────────────────────────────────────
@Serializable
data class CompanyReportRequest(val reason: String, val details: String)
