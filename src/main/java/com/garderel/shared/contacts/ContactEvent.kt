package com.garderel.shared.contacts

/** An event (file or meeting) with its time and day labels. */
data class ContactEvent(
    val id: String,
    val kind: Kind,
    val timeLabel: String,
    val dayLabel: String,
    val dayKey: String,
    val isOurs: Boolean,
    val author: ContactPerson?,
    val file: ContactFile?,
) {
    /**
     * Only two kinds exist, so a `when` over Kind needs no else branch.
     */
    enum class Kind { FILE, MEETING }
}
