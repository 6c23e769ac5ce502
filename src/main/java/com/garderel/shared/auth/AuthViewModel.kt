/*
 * Routes account actions from the UI to shared services: logout goes to the session controller,
 * the confirmation resend goes to the auth repository, and language changes go to the resource
 * provider, each resolved from Koin.
 */
package com.garderel.shared.auth

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.AuthRepository
import com.garderel.shared.resources.Lang
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.session.SessionController
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

public class AuthViewModel : ViewModel() {
    /**
     * All three services are resolved when the view model is constructed, so Koin must be started
     * before this view model is created.
     */
    private val repository: AuthRepository = KoinPlatform.getKoin().get()
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()
    private val session: SessionController = KoinPlatform.getKoin().get()

    public fun logout() {
        session.logout()
    }

    // Re-sends the email-confirmation message. Fire-and-forget: a failure is swallowed rather than surfaced.
    public fun resendConfirmation() {
        viewModelScope.coroutineScope.launch {
            runCatching { repository.resendConfirmation() }
        }
    }

    public fun setLanguage(language: Lang) {
        resources.setLanguage(language)
    }
}
