package com.garderel.shared.contacts

/** The server's routing of a scanned code (`outcome` of the scan response). */
enum class ScanOutcome {
    CONTACT, CHOOSE_EXHIBITION, OWN_COMPANY, COMPANY_CARD;

    companion object {
        /** Unknown values open the company card. */
        fun from(raw: String?): ScanOutcome = when (raw) {
            "contact" -> CONTACT
            "choose_exhibition" -> CHOOSE_EXHIBITION
            "own_company" -> OWN_COMPANY
            else -> COMPANY_CARD
        }
    }
}
