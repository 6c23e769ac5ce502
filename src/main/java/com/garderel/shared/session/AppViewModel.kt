package com.garderel.shared.session

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class AppViewModel : ViewModel() {
    private val session: SessionController = KoinPlatform.getKoin().get()

    // Begun before the state is seeded, so a new activity starts from Loading, not from the
    // previous session's content, which would take a pending deeplink and then be replaced.
    init { session.bootstrap() }

    /**
     * Seeded from the current session state, so readers see a real state before collection starts.
     */
    private val _state = MutableStateFlow(session.state.value)
    val state: StateFlow<AppState> = _state.asStateFlow()

    init {
        viewModelScope.coroutineScope.launch { session.state.collect { _state.value = it } }
    }

    fun dispatch(action: AppAction) {
        when (action) {
            // Retry runs the same bootstrap as startup.
            AppAction.Retry -> session.bootstrap()
            AppAction.Logout -> session.logout()
        }
    }
}
