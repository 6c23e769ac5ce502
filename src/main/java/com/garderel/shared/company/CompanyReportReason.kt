/*
 * Enumerates report reasons, each with a lowercase wire string separate from its constant name.
 */
package com.garderel.shared.company

enum class CompanyReportReason(val wire: String) {
    Spam("spam"),
    Fraud("fraud"),
    Inappropriate("inappropriate"),
    Inaccurate("inaccurate"),
    Other("other"),
}
