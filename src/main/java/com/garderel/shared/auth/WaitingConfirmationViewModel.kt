/*
 * Holds the state for a screen that waits for the user to confirm their e-mail address. A resend
 * cooldown is counted down once per second into the view-state flow, and the flow's labels are
 * rebuilt whenever the language changes. The cooldown starts in init, so resending is blocked at
 * first. startPolling, once called, checks the current user until verification is seen and then
 * hands the address to the session controller.
 */
package com.garderel.shared.auth

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.session.SessionController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Each poll waits this long before checking, so the first check comes 4 s after startPolling is
 * called.
 */
private const val POLL_INTERVAL_MS = 4_000L

private const val RESEND_COOLDOWN_S = 60

class WaitingConfirmationViewModel(
    private val repository: AuthRepository,
) : LocalizedViewModel() {
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()
    private val session: SessionController = KoinPlatform.getKoin().get()

    /**
     * Initial labels come from buildLabels, which reads resources, so resources must be declared
     * above this field.
     */
    private val _viewState: MutableStateFlow<WaitingConfirmationUiState> = MutableStateFlow(
        viewModelScope,
        WaitingConfirmationUiState(
            resendSecondsLeft = RESEND_COOLDOWN_S,
            labels = buildLabels(),
        ),
    )
    val viewState: StateFlow<WaitingConfirmationUiState> = _viewState.asStateFlow()

    override val screenName = "verify_email"

    constructor() : this(
        repository = KoinPlatform.getKoin().get(),
    )

    init {
        trackScreen()
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
        // Starts the cooldown when the view model is created, so resend stays disabled for the
        // first 60 seconds.
        viewModelScope.coroutineScope.launch { countdown(RESEND_COOLDOWN_S) }
    }

    fun bodyText(email: String): String = resources.string(AppString.CheckEmailBody, email)
    /**
     * For example, 5 gives the ResendIn text with "5" filled in, while 0 gives the plain
     * ResendEmail text.
     */
    fun resendLabel(secondsLeft: Int): String = if (secondsLeft > 0) {
        resources.string(AppString.ResendIn, secondsLeft.toString())
    } else {
        resources.string(AppString.ResendEmail)
    }

    // Polls the current user until the e-mail address is verified.
    fun startPolling() {
        viewModelScope.coroutineScope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                // A failed lookup becomes null and polling simply continues.
                val user = runCatching { repository.currentUser() }.getOrNull()
                if (user?.emailVerified == true) {
                    session.onAuthenticated(user.email)
                    break
                }
            }
        }
    }

    fun resend() {
        // The action is logged before the cooldown check, so taps ignored during the cooldown are
        // still counted.
        analytics.action("confirmation_resent")
        if (_viewState.value.resendSecondsLeft > 0) return
        viewModelScope.coroutineScope.launch {
            // A failed resend is swallowed; the cooldown restarts only after a successful send.
            runCatching { repository.resendConfirmation() }
                .onSuccess { countdown(RESEND_COOLDOWN_S) }
        }
    }

    fun logout() = session.logout()

    private suspend fun countdown(fromSeconds: Int) {
        // Starting from 60, this writes 60 down to 1 with a one-second pause after each, then 0.
        for (seconds in fromSeconds downTo 1) {
            _viewState.value = _viewState.value.copy(resendSecondsLeft = seconds)
            delay(1000)
        }
        _viewState.value = _viewState.value.copy(resendSecondsLeft = 0)
    }

    /**
     * Reads the strings for the current language and is called again on each language change.
     */
    private fun buildLabels(): WaitingConfirmationLabels = WaitingConfirmationLabels(
        title = resources.string(AppString.CheckEmailTitle),
        resend = resources.string(AppString.ResendEmail),
        waiting = resources.string(AppString.VerifyWaiting),
        spamHint = resources.string(AppString.VerifySpamHint),
        wrongEmail = resources.string(AppString.VerifyWrongEmail),
        logout = resources.string(AppString.Logout),
    )
}
