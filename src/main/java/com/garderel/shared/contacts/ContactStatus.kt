/*
 * Parses raw status text into one of three contact states.
 */
package com.garderel.shared.contacts

/** Статус связи. */
enum class ContactStatus {
    PENDING,
    ACTIVE,
    DECLINED;

    companion object {
        /**
         * The match is exact and case-sensitive, so null, "Active" or any other unknown text falls
         * back to PENDING.
         */
        fun from(raw: String?): ContactStatus = when (raw) {
            "active" -> ACTIVE
            "declined" -> DECLINED
            else -> PENDING
        }
    }
}
