/*
 * Drives an add-member screen with two paths: sending an email invitation or a shareable link, and
 * creating a member directly with an email and password. Every handler replaces the whole
 * AddMemberUiState held in one state flow by copying the current value. Field edits store the
 * value together with its validation message. Each repository call sets its busy flag, runs in a
 * coroutine and clears that flag on success or failure. One-shot outputs (toast text, share URL)
 * stay in state until the view calls the matching consume method.
 */
package com.garderel.shared.team

import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.OrgRepository
import com.garderel.shared.core.Field
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * One screen, two ways in: *invite* (by email or shareable link) and
 * *create manually* (admin sets credentials). One `MutableStateFlow`,
 * validation on user input only.
 */
class AddMemberViewModel(private val org: OrgRepository) : LocalizedViewModel() {
    /**
     * Resolves the OrgRepository from the global Koin container, for callers that cannot pass one
     * in.
     */
    constructor() : this(KoinPlatform.getKoin().get())

    /**
     * Must be declared before the state flow: property initialisers run in order, and
     * buildLabels() on the next line reads resources.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()
    private val _viewState = MutableStateFlow(viewModelScope, AddMemberUiState(labels = buildLabels()))
    @NativeCoroutinesState
    val viewState: StateFlow<AddMemberUiState> = _viewState.asStateFlow()

    override val screenName = "add_member"

    init {
        trackScreen()
        // Only the labels are rebuilt; validation messages already stored in fields keep their
        // earlier text until that field is edited again.
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
    }

    /* ---- Invite by email or link ---- */

    fun onInviteEmailChange(value: String) {
        // Any edit also clears a previous operation error so a stale failure does not stay on
        // screen while the user corrects input.
        _viewState.value = _viewState.value.copy(
            inviteEmail = Field(value, validateEmail(value)), operationError = null,
        )
    }

    /** Sends an invitation to the entered email address. */
    fun sendInvite() {
        val state = _viewState.value
        // A tap does nothing while isBusy is true or canSendInvite is false. The flag set below
        // is then cleared on both success and failure.
        if (!state.canSendInvite || state.isBusy) return
        // Trimmed only for sending; validation and the stored field still see the raw text.
        val email = state.inviteEmail.value.trim()
        _viewState.value = _viewState.value.copy(isSendingInvite = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.createInvitation(email) }
                .onSuccess {
                    analytics.action("member_invited", mapOf("way" to "email"))
                    _viewState.value = _viewState.value.copy(
                        inviteEmail = Field(),
                        isSendingInvite = false,
                        inviteSentToast = resources.string(AppString.TeamInviteSentToast, email),
                    )
                }
                .onFailure { error ->
                    _viewState.value = _viewState.value.copy(isSendingInvite = false, operationError = errorFrom(error))
                }
        }
    }

    /** Clears the toast text once the view has shown it. */
    fun consumeInviteSentToast() {
        _viewState.value = _viewState.value.copy(inviteSentToast = null)
    }

    /** Creates an invitation link for the admin to share. */
    fun createLink() {
        // Needs no input, so only the shared busy flag guards it; a second tap while any request
        // runs is ignored.
        if (_viewState.value.isBusy) return
        _viewState.value = _viewState.value.copy(isCreatingLink = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching { org.createInvitation() }
                .onSuccess { invitation ->
                    analytics.action("member_invited", mapOf("way" to "link"))
                    // The returned invitation's token is turned into a URL, which stays in state
                    // until consumeShareUrl() clears it.
                    _viewState.value = _viewState.value.copy(
                        isCreatingLink = false,
                        shareUrl = org.invitationUrl(invitation.token),
                    )
                }
                .onFailure { error ->
                    _viewState.value = _viewState.value.copy(isCreatingLink = false, operationError = errorFrom(error))
                }
        }
    }

    /** Clears the invitation URL once the view has shared it. */
    fun consumeShareUrl() {
        _viewState.value = _viewState.value.copy(shareUrl = null)
    }

    /* ---- Manual create — admin sets the credentials ---- */

    fun onEmailChange(value: String) {
        val form = _viewState.value.form
        _viewState.value = _viewState.value.copy(
            form = form.copy(email = Field(value, validateEmail(value))),
            operationError = null,
        )
    }

    /**
     * A new password also rechecks the existing confirm text: with both at "abcdefgh", changing
     * the password to "abcdefghi" gives confirm a mismatch error without touching its value.
     */
    fun onPasswordChange(value: String) {
        val form = _viewState.value.form
        _viewState.value = _viewState.value.copy(
            form = form.copy(
                password = Field(value, validatePassword(value)),
                confirm = form.confirm.copy(error = validateConfirm(value, form.confirm.value)),
            ),
            operationError = null,
        )
    }

    fun onConfirmChange(value: String) {
        val form = _viewState.value.form
        _viewState.value = _viewState.value.copy(
            form = form.copy(confirm = Field(value, validateConfirm(form.password.value, value))),
            operationError = null,
        )
    }

    fun createMember() {
        // Recorded before the guard, so taps that are then ignored are still tracked.
        trackTap("create_member")
        // The coroutine sends the form values captured here at tap time, not edits made while the
        // request runs.
        val state = _viewState.value
        if (!state.canSubmitForm || state.isBusy) return
        _viewState.value = _viewState.value.copy(isCreating = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching {
                org.createMember(
                    email = state.form.email.value.trim(),
                    password = state.form.password.value,
                )
            }
                .onSuccess {
                    // The form resets to empty and isDone is set; nothing in this class clears
                    // isDone again.
                    _viewState.value = _viewState.value.copy(
                        form = AddMemberForm(),
                        isCreating = false,
                        isDone = true,
                    )
                }
                .onFailure { error ->
                    _viewState.value = _viewState.value.copy(isCreating = false, operationError = errorFrom(error))
                }
        }
    }

    fun dismissError() { _viewState.value = _viewState.value.copy(operationError = null) }

    private fun validateEmail(value: String): String? =
        when {
            // An empty or whitespace-only input shows no error, so an untouched field is not
            // flagged.
            value.isBlank() -> null
            // Only checks that "@" and "." both appear anywhere: "a@b" fails, while "a.b@c"
            // passes.
            !value.contains("@") || !value.contains(".") -> resources.string(AppString.ValidationEmailInvalid)
            else -> null
        }

    private fun validatePassword(value: String): String? =
        when {
            value.isBlank() -> null
            // Length counts characters including spaces: "1234567" (7) is too short, "12345678"
            // passes.
            value.length < 8 -> resources.string(AppString.ValidationPasswordTooShort)
            else -> null
        }

    private fun validateConfirm(password: String, confirm: String): String? =
        when {
            // A blank confirm shows no error; otherwise any difference from the password,
            // including case, is a mismatch.
            confirm.isBlank() -> null
            password != confirm -> resources.string(AppString.ValidationPasswordMismatch)
            else -> null
        }

    /**
     * Reads every label in the current language; called once during construction and again on each
     * language change.
     */
    private fun buildLabels() = AddMemberLabels(
        title = resources.string(AppString.TeamAddTitle),
        inviteTitle = resources.string(AppString.TeamInviteTitle),
        inviteByEmailHint = resources.string(AppString.TeamInviteByEmailHint),
        emailHint = resources.string(AppString.EmailHint),
        sendInvite = resources.string(AppString.TeamInviteSend),
        orDivider = resources.string(AppString.TeamInviteOr),
        createLink = resources.string(AppString.TeamInviteCreate),
        linkHint = resources.string(AppString.TeamInviteLinkHint),
        manualTitle = resources.string(AppString.TeamCreateManual),
        manualHint = resources.string(AppString.TeamAddHint),
        passwordHint = resources.string(AppString.PasswordHint),
        confirmPasswordHint = resources.string(AppString.ConfirmPasswordHint),
        createAction = resources.string(AppString.ActionAdd),
        createdToast = resources.string(AppString.TeamMemberCreatedToast),
        dismiss = resources.string(AppString.ActionClose),
    )
}
