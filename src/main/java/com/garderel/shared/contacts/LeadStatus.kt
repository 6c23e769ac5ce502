/*
 * Converts lead statuses to and from lowercase wire strings; for each constant, from(wire) returns
 * that constant.
 */
package com.garderel.shared.contacts

// Статус лида; неизвестное значение даёт null.
enum class LeadStatus {
    NEW,
    HOT,
    PARTNER,
    DEFERRED,
    REJECTED,
    ;

    val wire: String get() = name.lowercase()

    companion object {
        // Matching is case-sensitive, so "HOT" or null yields null.
        fun from(raw: String?): LeadStatus? = when (raw) {
            "new" -> NEW
            "hot" -> HOT
            "partner" -> PARTNER
            "deferred" -> DEFERRED
            "rejected" -> REJECTED
            else -> null
        }
    }
}
