package com.garderel.shared.access

/**
 * State of the participant choosing which team members can manage one of their
 * stands. Pure UI state + selection rules.
 *
 * [limit] is the maximum number of entries allowed in [selected].
 */
data class ManagersPickerState(
    val participationId: String,
    val limit: Int,
    val candidates: List<ManagerCandidate> = emptyList(),
    val selected: List<String> = emptyList(),
    val isLoadingCandidates: Boolean = true,
    val isSaving: Boolean = false,
) {
    /** e.g. `2/3`. */
    val counter: String get() = "${selected.size}/$limit"

    /**
     * canToggle relies on this: a selected id stays toggleable even when the list is full (3/3),
     * so it can always be deselected.
     */
    fun isSelected(userId: String): Boolean = userId in selected

    /** Can toggle if it's already selected (to deselect) or there's room. */
    fun canToggle(userId: String): Boolean = isSelected(userId) || selected.size < limit

    /** Save is open once the candidates loaded and no save is in flight. */
    val canSave: Boolean get() = !isLoadingCandidates && !isSaving
}
