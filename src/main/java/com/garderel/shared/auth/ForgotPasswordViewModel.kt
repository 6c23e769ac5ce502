/*
 * Holds the forgot-password screen's state in one state flow: the email field, a submitting flag,
 * an error, a sent flag and localized labels. Labels are built at creation and rebuilt on each
 * language change, keeping the other fields. Editing the email clears any error. submit checks
 * canSubmit, marks the state as submitting, then calls the repository in a coroutine and records
 * either success or an error.
 */
package com.garderel.shared.auth

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.shared.core.Field
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/** "Forgot password" screen: collects the account email and requests a password reset. */
class ForgotPasswordViewModel(
    private val repository: AuthRepository,
) : LocalizedViewModel() {

    constructor() : this(KoinPlatform.getKoin().get())

    /**
     * Declared before _viewState because property initializers run in order and buildLabels reads
     * resources; moved below, it would still be unset when buildLabels runs.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(viewModelScope, ForgotPasswordUiState(labels = buildLabels()))
    val viewState: StateFlow<ForgotPasswordUiState> = _viewState.asStateFlow()

    override val screenName = "forgot_password"

    init {
        trackScreen()
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
    }

    fun onEmailChange(value: String) {
        // Replacing the email also clears the error, so a message from an earlier attempt does not
        // stay on screen.
        _viewState.value = _viewState.value.copy(email = Field(value), error = null)
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(error = null)
    }

    fun submit() {
        trackTap("request_password_reset")
        // The email that is sent comes from this snapshot, not from any later edit.
        val state = _viewState.value
        if (!state.canSubmit) return
        _viewState.value = _viewState.value.copy(isSubmitting = true, error = null)
        viewModelScope.coroutineScope.launch {
            runCatching { repository.requestPasswordReset(state.email.value.trim()) }
                .onSuccess { _viewState.value = _viewState.value.copy(isSubmitting = false, isSent = true) }
                .onFailure { _viewState.value = _viewState.value.copy(isSubmitting = false, error = errorFrom(it)) }
        }
    }

    private fun buildLabels() = ForgotPasswordLabels(
        title = resources.string(AppString.ForgotTitle),
        subtitle = resources.string(AppString.ForgotSubtitle),
        emailHint = resources.string(AppString.EmailPlaceholder),
        submit = resources.string(AppString.ForgotSubmit),
        sent = resources.string(AppString.ForgotSent),
        back = resources.string(AppString.BackToLogin),
        dismiss = resources.string(AppString.ActionClose),
    )
}
