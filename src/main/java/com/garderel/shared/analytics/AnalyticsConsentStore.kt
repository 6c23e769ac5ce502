/*
 * Keeps the analytics opt-in in a Settings-backed boolean and mirrors it in a StateFlow, so
 * callers can either read it once or observe changes.
 */
package com.garderel.shared.analytics

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the user's analytics/crash-reporting opt-in. Defaults to **enabled**.
 */
class AnalyticsConsentStore(private val settings: Settings) {
    private val _enabled = MutableStateFlow(settings.getBoolean(KEY, DEFAULT_ENABLED))

    val enabledFlow: StateFlow<Boolean> = _enabled.asStateFlow()

    var enabled: Boolean
        get() = _enabled.value
        set(value) {
            // Equal writes return early, so storage is not rewritten; a new value is persisted
            // before the flow is updated.
            if (_enabled.value == value) return
            settings.putBoolean(KEY, value)
            _enabled.value = value
        }

    private companion object {
        const val KEY = "garderel.analytics.enabled"
        const val DEFAULT_ENABLED = true
    }
}
