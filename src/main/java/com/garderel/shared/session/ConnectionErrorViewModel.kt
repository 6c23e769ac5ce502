/*
 * Drives the connection error screen. It builds the screen's labels from the resource provider at
 * creation and publishes them through viewState. It rebuilds them whenever the language changes.
 * Retry is passed on to the shared session controller's bootstrap. The screen is tracked once, in
 * init.
 */
package com.garderel.shared.session

import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.mp.KoinPlatform

class ConnectionErrorViewModel : LocalizedViewModel() {
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()
    private val session: SessionController = KoinPlatform.getKoin().get()

    /**
     * buildLabels runs during property initialization, so resources must stay declared above this
     * field; moving this field above resources would read it before assignment.
     */
    private val _viewState = MutableStateFlow(ConnectionErrorUiState(buildLabels()))
    val viewState: StateFlow<ConnectionErrorUiState> = _viewState.asStateFlow()

    override val screenName = "connection_error"

    init {
        trackScreen()
        onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
        }
    }

    fun retry() {
        session.bootstrap()
    }

    private fun buildLabels() =
        ConnectionErrorLabels(
            title = resources.string(AppString.ConnectionErrorTitle),
            body = resources.string(AppString.ConnectionErrorBody),
            retry = resources.string(AppString.Retry),
        )
}
