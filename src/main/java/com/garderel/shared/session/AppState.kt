/*
 * Closed set of session states mirrored by AppViewModel; only PendingConfirmation and Authorized
 * carry data.
 */
package com.garderel.shared.session

sealed interface AppState {
    data object Loading : AppState
    data object NotAuthorized : AppState
    data object ConnectionFailed : AppState
    data class PendingConfirmation(val email: String) : AppState
    data class Authorized(val user: AuthUser) : AppState
}
