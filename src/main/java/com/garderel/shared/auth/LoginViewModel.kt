/*
 * Drives the sign-in form: each field edit stores the text along with a localized validation
 * message, and login() sends the entered email and password to the repository on the view model's
 * coroutine scope. All state lives in one MutableStateFlow, exposed read-only as viewState, and
 * every change replaces it with a copy. Labels are built at construction and rebuilt on each
 * language change, without touching the entered fields. After a successful login, the user's
 * email-verified flag decides which session call receives the email.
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

/**
 * Email + password sign-in. Owns the fields and routes the outcome into the session:
 *  - verified account → authenticated session;
 *  - unverified → pending email confirmation.
 * Failures surface as an error bound to the form.
 */
class LoginViewModel(
    private val repository: AuthRepository,
) : LocalizedViewModel() {

    /** Resolves the repository from the Koin root scope. */
    constructor() : this(KoinPlatform.getKoin().get<AuthRepository>())

    /**
     * These are declared before _viewState because its initializer calls buildLabels(), which
     * reads resources. Kotlin runs property initializers in order, so moving these lines below it
     * would leave resources still null when it is read.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()
    private val session: SessionController = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(LoginUiState(labels = buildLabels()))
    val viewState: StateFlow<LoginUiState> = _viewState.asStateFlow()

    override val screenName = "login"

    init {
        // Rebuild labels from ResourceProvider on language change.
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
        }
        trackScreen()
    }

    fun onEmailChange(value: String) {
        // Any edit clears the current form error, so a failed attempt's message goes away as soon
        // as the user types.
        _viewState.value = _viewState.value.copy(email = Field(value, validateEmail(value)), error = null)
    }

    fun onPasswordChange(value: String) {
        _viewState.value = _viewState.value.copy(password = Field(value, validatePassword(value)), error = null)
    }

    fun dismissError() {
        _viewState.value = _viewState.value.copy(error = null)
    }

    fun login() {
        val current = _viewState.value
        // When the state reports the form can't be submitted, this returns before tracking the tap
        // or starting a request.
        if (!current.canSubmit) return
        trackTap("sign_in")

        // The flag is raised before the coroutine starts so the state shows submitting at once.
        // Both outcomes below clear it again.
        _viewState.value = _viewState.value.copy(isSubmitting = true, error = null)
        viewModelScope.coroutineScope.launch {
            // The values come from the snapshot taken on entry, so edits made while the request
            // runs don't change what is sent.
            runCatching { repository.login(current.email.value, current.password.value) }
                .onSuccess { user ->
                    analytics.action("login_success")
                    _viewState.value = _viewState.value.copy(isSubmitting = false)
                    if (user.emailVerified) {
                        session.onAuthenticated(user.email)
                    } else {
                        session.onPendingConfirmation(user.email)
                    }
                }
                .onFailure { e -> _viewState.value = _viewState.value.copy(isSubmitting = false, error = e.errorFrom()) }
        }
    }

    // Pre-validation messages go through the same ResourceProvider so they
    // are localized like the rest of the screen.
    private fun validateEmail(value: String): String? = when {
        // Empty or whitespace-only input yields no message, so an untouched field shows no error.
        value.isBlank() -> null
        // This only checks that "@" and "." both occur somewhere: "a@b" gets the invalid message,
        // while "a.b@c" passes.
        !value.contains("@") || !value.contains(".") ->
            resources.string(AppString.ValidationEmailInvalid)
        else -> null
    }

    private fun validatePassword(value: String): String? = when {
        value.isBlank() -> null
        // Length is counted in chars: "abc1234" (7) gets the too-short message, while "abcd1234"
        // (8) passes.
        value.length < 8 ->
            resources.string(AppString.ValidationPasswordTooShort)
        else -> null
    }

    private fun buildLabels(): LoginLabels {
        val r = resources
        // Arguments are positional, so their order must match the parameter order of LoginLabels.
        return LoginLabels(
            r.string(AppString.SignInTitle),
            r.string(AppString.AppTagline),
            r.string(AppString.EmailHint),
            r.string(AppString.PasswordHint),
            r.string(AppString.SignIn),
            r.string(AppString.NoAccount),
            r.string(AppString.SignUp),
            r.string(AppString.ForgotPassword),
            r.string(AppString.ActionClose),
        )
    }
}
