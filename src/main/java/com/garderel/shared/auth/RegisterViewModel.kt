/*
 * Drives a sign-up form: each change handler replaces the single immutable RegisterUiState in a
 * MutableStateFlow with a copy holding the new value, its validation message and a cleared error.
 * register() checks the state's canSubmit flag, marks the form as submitting and sends a snapshot
 * of the fields to AuthRepository in the view model's coroutine scope. On success it hands the
 * returned email to SessionController for the pending-confirmation step; on failure it stores a
 * mapped error in the state. Labels come from ResourceProvider and are rebuilt whenever the
 * language changes.
 */
package com.garderel.shared.auth

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.shared.core.Field
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.session.SessionController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class RegisterViewModel(
    private val repository: AuthRepository,
) : LocalizedViewModel() {

    /**
     * The no-argument constructor resolves the repository from the global Koin container, so a
     * Koin module providing AuthRepository must be loaded before construction.
     */
    constructor() : this(KoinPlatform.getKoin().get<AuthRepository>())

    /**
     * Must stay above _viewState: property initializers run top to bottom, and the initial state
     * calls buildLabels(), which reads this field.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val session: SessionController = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(
        RegisterUiState(
            labels = buildLabels()
        )
    )
    val viewState: StateFlow<RegisterUiState> = _viewState.asStateFlow()

    override val screenName: String = "register"

    init {
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
        trackScreen()
    }

    fun onEmailChange(value: String) {
        _viewState.value = _viewState.value.copy(
            email = Field(value, validateEmail(value)),
            error = null
        )
    }

    /**
     * Also re-checks the confirmation against the new password, so editing either field updates
     * the mismatch message; e.g. password "abcdefgh" with confirmation "abcdefg" yields the
     * mismatch text.
     */
    fun onPasswordChange(value: String) {
        val current = _viewState.value
        _viewState.value = current.copy(
            password = Field(value, validatePassword(value)),
            confirmPassword = current.confirmPassword.copy(
                error = validateConfirmPassword(value, current.confirmPassword.value)
            ),
            error = null
        )
    }

    fun onConfirmPasswordChange(value: String) {
        val current = _viewState.value
        _viewState.value = current.copy(
            confirmPassword = Field(value, validateConfirmPassword(current.password.value, value)),
            error = null
        )
    }

    fun onOrganizationNameChange(value: String) {
        _viewState.value = _viewState.value.copy(
            organizationName = Field(value, validateRequired(value)),
            error = null
        )
    }

    fun onInnChange(value: String) {
        _viewState.value = _viewState.value.copy(
            inn = Field(value, validateRequired(value)),
            error = null
        )
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(error = null)
    }

    fun register() {
        // This snapshot is taken before launching, and the request uses these values even if the
        // fields change while it runs.
        val state = _viewState.value
        if (!state.canSubmit) return

        trackTap("sign_up")

        _viewState.value = _viewState.value.copy(isSubmitting = true, error = null)

        viewModelScope.coroutineScope.launch {
            runCatching {
                repository.register(
                    email = state.email.value,
                    password = state.password.value,
                    organizationName = state.organizationName.value,
                    inn = state.inn.value,
                )
            }.onSuccess { registered ->
                analytics.action("register_success")
                _viewState.value = _viewState.value.copy(isSubmitting = false)
                // Passes the email returned by the repository, not the typed one, to the session.
                session.onPendingConfirmation(registered.email)
            }.onFailure { throwable ->
                _viewState.value = _viewState.value.copy(
                    isSubmitting = false,
                    error = throwable.errorFrom()
                )
            }
        }
    }

    private fun validateEmail(value: String): String? {
        if (value.isBlank()) return null
        return if (value.contains("@") && value.contains(".")) {
            null
        } else {
            resources.string(AppString.ValidationEmailInvalid)
        }
    }

    private fun validatePassword(value: String): String? {
        if (value.isBlank()) return null
        // Seven characters such as "1234567" fail; eight pass.
        return if (value.length >= 8) {
            null
        } else {
            resources.string(AppString.ValidationPasswordTooShort)
        }
    }

    private fun validateConfirmPassword(password: String, confirmPassword: String): String? {
        // An empty confirmation shows no mismatch until the user types in it.
        if (confirmPassword.isBlank()) return null
        return if (confirmPassword != password) {
            resources.string(AppString.ValidationPasswordMismatch)
        } else {
            null
        }
    }

    private fun validateRequired(value: String): String? = null

    private fun buildLabels() = RegisterLabels(
        title = resources.string(AppString.SignUpTitle),
        emailHint = resources.string(AppString.EmailHint),
        passwordHint = resources.string(AppString.PasswordHint),
        confirmPasswordHint = resources.string(AppString.ConfirmPasswordHint),
        organizationNameHint = resources.string(AppString.OrganizationNameHint),
        innHint = resources.string(AppString.InnHint),
        signUp = resources.string(AppString.SignUp),
        alreadyHaveAccount = resources.string(AppString.AlreadyHaveAccount),
        signIn = resources.string(AppString.SignIn),
        dismiss = resources.string(AppString.ActionClose),
    )
}
