/*
 * Immutable edit-and-save state for a private note; each method returns an updated copy. edit
 * changes the draft, beginSave marks a save in flight, complete folds in a save reply, and receive
 * folds in other incoming text; both ignore timestamps older than savedAt.
 */
package com.garderel.shared.contacts

data class PrivateNoteState(
    val value: String = "",
    val savedValue: String = "",
    val savedAt: String = "",
    val initialized: Boolean = false,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val saveVersion: Int = 0,
    val savedWithNewChanges: Boolean = false,
    val error: String? = null
) {
    /**
     * Compares the trimmed draft to the already trimmed saved text, so leading or trailing spaces
     * alone are not a change.
     */
    val changed: Boolean get() = value.trim() != savedValue
    val canSave: Boolean get() = initialized && changed && !saving

    fun edit(text: String): PrivateNoteState =
        copy(value = text, saved = false, error = null)

    fun beginSave(): PrivateNoteState =
        copy(saving = true, saved = false, error = null)

    fun failed(message: String? = null): PrivateNoteState =
        copy(saving = false, saved = false, error = message)

    fun receive(text: String, updatedAt: String? = null): PrivateNoteState {
        val newTimestamp = updatedAt.orEmpty()
        // Plain string comparison; any reply older than the stored timestamp leaves the state
        // untouched.
        if (newTimestamp < savedAt) return this
        val normalized = text.trim()
        return copy(
            // Keep a local edit that is unsaved or still being saved.
            value = if (initialized && (changed || saving)) value else normalized,
            savedValue = normalized,
            savedAt = newTimestamp,
            initialized = true,
            saved = saved && value.trim() == normalized
        )
    }

    fun complete(submitted: String, text: String, updatedAt: String? = null): PrivateNoteState {
        val newTimestamp = updatedAt.orEmpty()
        // A stale reply keeps the old saved text, and the draft is replaced only if it still
        // equals what was submitted.
        val accepted = newTimestamp >= savedAt
        val normalized = if (accepted) text.trim() else savedValue
        val nextValue = if (accepted && value == submitted) normalized else value
        // Example: "a" submitted, the user types "ab" meanwhile, the server returns "a": the draft
        // stays "ab", saved is false and savedWithNewChanges is true.
        val isSaved = nextValue.trim() == normalized
        return copy(
            value = nextValue,
            savedValue = normalized,
            savedAt = if (accepted) newTimestamp else savedAt,
            initialized = true,
            saving = false,
            saved = isSaved,
            saveVersion = saveVersion + 1,
            savedWithNewChanges = !isSaved,
            error = null
        )
    }
}
