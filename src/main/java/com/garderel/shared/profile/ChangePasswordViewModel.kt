/*
 * Drives a password-change screen by replacing the immutable ChangePasswordUiState held in
 * _viewState on every event. Each edit handler rebuilds the form with fresh validation errors and
 * clears operationError. submit checks canSubmit, sets isSubmitting, calls auth.changePassword in
 * a coroutine, and then either resets the form with isDone or stores the failure. Labels come from
 * ResourceProvider when the model is built and are rebuilt whenever the language changes.
 */
package com.garderel.shared.profile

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

class ChangePasswordViewModel(
    private val auth: AuthRepository,
) : LocalizedViewModel() {
    /**
     * Must be declared before _viewState, because properties initialize in declaration order and
     * buildLabels reads resources while _viewState is being created.
     */
    private val resources = KoinPlatform.getKoin().get<ResourceProvider>()
    private val _viewState = MutableStateFlow(
        ChangePasswordUiState(labels = buildLabels()),
    )
    val viewState: StateFlow<ChangePasswordUiState> = _viewState.asStateFlow()
    override val screenName = "change_password"

    /**
     * No-argument constructor that resolves AuthRepository from Koin.
     */
    constructor() : this(KoinPlatform.getKoin().get<AuthRepository>())

    init {
        trackScreen()
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
        }
    }

    fun onCurrentChange(value: String) {
        _viewState.value = _viewState.value.copy(
            form = _viewState.value.form.copy(current = Field(value)),
            operationError = null,
        )
    }

    /**
     * Also re-checks the existing confirm text against the new value, so the mismatch error
     * updates without editing confirm: new "abcdefgh" with confirm "abcdefg" shows the mismatch,
     * and extending confirm clears it.
     */
    fun onNewChange(value: String) {
        _viewState.value = _viewState.value.copy(
            form = _viewState.value.form.copy(
                newPassword = Field(value, validateNew(value)),
                confirm = _viewState.value.form.confirm.copy(
                    error = validateConfirm(value, _viewState.value.form.confirm.value),
                ),
            ),
            operationError = null,
        )
    }

    fun onConfirmChange(value: String) {
        _viewState.value = _viewState.value.copy(
            form = _viewState.value.form.copy(
                confirm = Field(value, validateConfirm(_viewState.value.form.newPassword.value, value)),
            ),
            operationError = null,
        )
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    fun submit() {
        trackTap("change_password")
        // The passwords sent below come from this snapshot, taken before isSubmitting is set, so
        // edits made during the request are not sent.
        val current = _viewState.value
        if (!current.canSubmit) return
        _viewState.value = _viewState.value.copy(isSubmitting = true, operationError = null)
        viewModelScope.coroutineScope.launch {
            runCatching {
                auth.changePassword(
                    current.form.current.value,
                    current.form.newPassword.value,
                )
            }.onSuccess {
                // Replacing the form with an empty ChangePasswordForm means the entered passwords
                // do not stay in the state after success.
                _viewState.value = _viewState.value.copy(
                    isSubmitting = false,
                    isDone = true,
                    form = ChangePasswordForm(),
                )
            }.onFailure {
                _viewState.value = _viewState.value.copy(
                    isSubmitting = false,
                    operationError = errorFrom(it),
                )
            }
        }
    }

    /**
     * A blank value gives no error, so an untouched field stays quiet. Length counts characters: a
     * 7-character value is too short and an 8-character value passes.
     */
    private fun validateNew(value: String): String? {
        if (value.isBlank()) return null
        return if (value.length < 8) resources.string(AppString.ValidationPasswordTooShort) else null
    }

    /**
     * A mismatch is reported only once confirm has non-blank text. The comparison is exact and
     * case-sensitive.
     */
    private fun validateConfirm(new: String, confirm: String): String? {
        if (confirm.isBlank()) return null
        return if (new != confirm) {
            resources.string(AppString.ValidationPasswordMismatch)
        } else null
    }

    /**
     * AppString.ChangePassword is used for both the title and the submit label.
     */
    private fun buildLabels() = ChangePasswordLabels(
        title = resources.string(AppString.ChangePassword),
        currentPasswordHint = resources.string(AppString.CurrentPassword),
        newPasswordHint = resources.string(AppString.NewPassword),
        confirmPasswordHint = resources.string(AppString.ConfirmPasswordHint),
        submit = resources.string(AppString.ChangePassword),
        success = resources.string(AppString.PasswordChanged),
        dismiss = resources.string(AppString.ActionClose),
    )
}
