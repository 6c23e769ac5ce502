/*
 * Pairs one report reason with the title text shown for it.
 */
package com.garderel.shared.company

data class CompanyReportReasonOption(
    val reason: CompanyReportReason,
    val title: String,
)
