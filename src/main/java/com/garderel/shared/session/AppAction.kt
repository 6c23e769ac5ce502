/*
 * User commands for AppViewModel.dispatch: Retry re-runs session bootstrap, Logout calls logout.
 */
package com.garderel.shared.session

sealed interface AppAction {
    data object Retry : AppAction
    data object Logout : AppAction
}
