/*
 * Holds the add-member screen's state: the invite email, the manual form, progress flags for three
 * operations, results, an error and labels. Its derived flags combine these to say which actions
 * may start.
 */
package com.garderel.shared.team

import com.garderel.shared.core.Field
import com.garderel.shared.core.UiError

data class AddMemberUiState(
    val inviteEmail: Field = Field(),
    val isSendingInvite: Boolean = false,
    val isCreatingLink: Boolean = false,
    val form: AddMemberForm = AddMemberForm(),
    val isCreating: Boolean = false,
    val inviteSentToast: String? = null, // optional transient message to show
    val shareUrl: String? = null,
    val isDone: Boolean = false,
    val operationError: UiError? = null,
    val labels: AddMemberLabels,
) {
    /**
     * The in-flight check keeps a second invite from starting while one is sending.
     */
    val canSendInvite: Boolean
        get() = !isSendingInvite && inviteEmail.value.isNotBlank() && inviteEmail.isValid
    val canSubmitForm: Boolean
        get() = !isCreating && form.canSubmit

    /**
     * True while any one of the three operations is running.
     */
    val isBusy: Boolean
        get() = isSendingInvite || isCreatingLink || isCreating
}
