/*
 * Tracks the app's sign-in state and publishes it as a StateFlow that starts at Loading and moves
 * to NotAuthorized, ConnectionFailed, PendingConfirmation or Authorized. Each transition first
 * begins a new notification session and passes it to push. Coroutines launched for an older
 * session compare sessions and drop their result once a later one has begun. Bootstrap, the
 * sign-in callbacks, logout and unauthorized events all follow this pattern, while also starting
 * or stopping realtime.
 */
package com.garderel.shared.session

import com.garderel.data.ApiException
import com.garderel.data.AuthRepository
import com.garderel.data.ConnectivityMonitor
import com.garderel.data.NetworkState
import com.garderel.data.PushRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.SessionEvents
import com.garderel.data.TokenStorage
import com.garderel.shared.analytics.Analytics
import com.garderel.shared.home.CompanySetupHintStore
import com.garderel.shared.notifications.NativeNotifications

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionController(
    private val repository: AuthRepository,
    private val tokenStorage: TokenStorage,
    private val events: SessionEvents,
    private val connectivity: ConnectivityMonitor,
    private val network: NetworkState,
    private val realtime: RealtimeClient,
    private val push: PushRepository,
    private val analytics: Analytics,
    private val companySetupHint: CompanySetupHintStore,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings, including the
     * long-running unauthorized collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    val state: StateFlow<AppState> = _state.asStateFlow()

    init {
        scope.launch {
            analytics.applyStoredConsent()
        }
        connectivity.start { reachable -> network.onReachabilityChanged(reachable) }

        scope.launch {
            // Every unauthorized signal forces an anonymous session, stops realtime and sets
            // NotAuthorized, whatever the current state.
            events.unauthorized.collect {
                val session = NativeNotifications.beginSession(null)
                push.setSession(session, isAuthenticated = false)
                realtime.stop()
                _state.value = AppState.NotAuthorized
            }
        }
    }

    fun bootstrap() {
        // Set before the launch, so that AppViewModel is seeded with it.
        _state.value = AppState.Loading
        scope.launch {
            // The anonymous session starts before any network call, so a login or logout during
            // bootstrap begins a later session and makes this result stale.
            val session = NativeNotifications.beginSession(null)
            push.setSession(session, isAuthenticated = false)
            if (tokenStorage.tokens() == null) {
                _state.value = AppState.NotAuthorized
                return@launch
            }
            // After 12 s, withTimeout throws a cancellation exception, and runCatching turns it
            // into a failure. That failure is not an ApiException, so it ends in ConnectionFailed.
            runCatching {
                withTimeout(BOOTSTRAP_TIMEOUT_MS) { repository.currentUser() }
            }.onFailure { error ->
                if (NativeNotifications.currentSession() != session) return@launch
                // Only an ApiException flagged as an auth rejection sends the user to
                // NotAuthorized.
                _state.value = if (error is ApiException && error.isAuthRejection) {
                    AppState.NotAuthorized
                } else {
                    // Any other failure keeps the stored tokens.
                    AppState.ConnectionFailed
                }
            }.onSuccess { dto ->
                if (NativeNotifications.currentSession() != session) return@launch
                // The user id is stored before the authenticated session begins, so that session
                // is tied to dto.id.
                tokenStorage.setUserId(dto.id)
                val authenticatedSession = NativeNotifications.beginSession(dto.id)
                push.setSession(authenticatedSession, isAuthenticated = true)
                tokenStorage.setAccount(dto.email)
                // Realtime runs only for accounts with a verified email.
                if (dto.emailVerified) realtime.start()
                analytics.property("org_role", dto.orgRole)
                push.syncAfterLogin()
                // syncAfterLogin suspends, so a logout or unauthorized event may start a newer
                // session meanwhile. This check keeps that newer state from being overwritten.
                if (!NativeNotifications.isCurrent(authenticatedSession)) return@launch
                _state.value = if (dto.emailVerified) {
                    AppState.Authorized(AuthUser(dto.email))
                } else {
                    AppState.PendingConfirmation(dto.email)
                }
            }
        }
    }

    /**
     * Sets Authorized synchronously and clears the company setup hint. The push sync is skipped if
     * another session has begun before the coroutine runs.
     */
    fun onAuthenticated(email: String) {
        tokenStorage.setAccount(email)
        val session = NativeNotifications.beginSession(tokenStorage.userId.value)
        push.setSession(session, isAuthenticated = true)
        companySetupHint.reset()
        realtime.start()
        _state.value = AppState.Authorized(AuthUser(email))
        scope.launch {
            if (NativeNotifications.isCurrent(session)) push.syncAfterLogin()
        }
    }

    /**
     * Same session handling as onAuthenticated, but realtime stays off and the setup hint is kept.
     */
    fun onPendingConfirmation(email: String) {
        val session = NativeNotifications.beginSession(tokenStorage.userId.value)
        push.setSession(session, isAuthenticated = true)
        _state.value = AppState.PendingConfirmation(email)
        scope.launch {
            if (NativeNotifications.isCurrent(session)) push.syncAfterLogin()
        }
    }

    fun logout() {
        // The session switch and realtime stop happen immediately. The rest of logout runs
        // asynchronously.
        val session = NativeNotifications.beginSession(null)
        push.setSession(session, isAuthenticated = false)
        realtime.stop()
        scope.launch {
            analytics.action("logout")
            // Unregister this device before clearing tokens, bounded by a timeout.
            runCatching { withTimeout(3_000L) { push.unregisterBeforeLogout() } }
            // If a new sign-in began while unregistering, tokens are left alone so the new login
            // is not wiped.
            if (NativeNotifications.currentSession() != session) return@launch
            repository.logout()
            companySetupHint.reset()
            _state.value = AppState.NotAuthorized
        }
    }

    /**
     * The authorized flag depends on stored tokens, so it is true during Loading or
     * PendingConfirmation too.
     */
    fun onPushTokenReceived(token: String) {
        scope.launch {
            // Passes whether a session exists at this moment.
            push.onTokenReceived(token, authorized = tokenStorage.tokens() != null)
        }
    }

    private companion object {
        /**
         * Bounds the current-user fetch in bootstrap. Exceeding it yields ConnectionFailed.
         */
        const val BOOTSTRAP_TIMEOUT_MS = 12_000L
    }
}
