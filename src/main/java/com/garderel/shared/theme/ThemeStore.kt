package com.garderel.shared.theme

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists and exposes the user's theme choice. Backed by Multiplatform Settings, so it survives
 * restarts.
 *
 * Caches the mode in a [StateFlow] so reads never hit storage. A corrupt or missing value falls
 * back to [ThemeMode.System].
 */
class ThemeStore(private val settings: Settings) {
    /**
     * Storage is read once here; afterwards only setMode changes the cached value.
     */
    private val _mode = MutableStateFlow(load())

    /** The current persisted mode; emits whenever it changes. */
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    val current: ThemeMode get() = _mode.value

    /** Persists [mode] and updates the flow. No-op when unchanged. */
    fun setMode(mode: ThemeMode) {
        if (_mode.value == mode) return
        // Persist first, so observers of the flow never see a mode that storage doesn't hold.
        settings.putString(KEY, mode.code)
        _mode.value = mode
    }

    private fun load(): ThemeMode = ThemeMode.fromCode(settings.getStringOrNull(KEY)) ?: ThemeMode.System

    private companion object {
        const val KEY = "garderel.theme"
    }
}
