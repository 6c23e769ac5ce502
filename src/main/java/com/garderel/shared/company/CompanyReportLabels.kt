/*
 * Bundles the text strings used to report a company with the list of reason options, each pairing
 * a reason with its title.
 */
package com.garderel.shared.company

data class CompanyReportLabels(
    val action: String,
    val actions: String,
    val title: String,
    val hint: String,
    val reason: String,
    val details: String,
    val detailsHint: String,
    val send: String,
    val sent: String,
    val sentBody: String,
    val alreadyOpen: String,
    val close: String,
    val reasons: List<CompanyReportReasonOption>,
)
