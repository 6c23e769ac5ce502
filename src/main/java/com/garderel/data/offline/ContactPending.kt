/*
 * Holds a contact's unsynced local changes as flags, an optional note and lead status, and lists
 * of pending files and catalog material ids.
 */
package com.garderel.data.offline

/**
 * Агрегированное состояние незавершённых правок контакта.
 */
data class ContactPending(
    val awaitingCreate: Boolean = false,
    val confirmed: Boolean = false,
    val declined: Boolean = false,
    val note: String? = null,
    val leadStatus: String? = null,
    val files: List<PendingFile> = emptyList(),
    val catalogMaterialIds: List<String> = emptyList(),
) {
    /**
     * True only when no flag is set, note and status are null and both lists are empty.
     */
    val isEmpty: Boolean
        get() = !awaitingCreate && !confirmed && !declined && note == null && leadStatus == null &&
            files.isEmpty() && catalogMaterialIds.isEmpty()
}
