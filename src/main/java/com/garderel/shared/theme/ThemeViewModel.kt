package com.garderel.shared.theme

import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.shared.analytics.Analytics
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Drives the settings screen's theme picker: the current choice plus the localized labels to show
 * for each option. Selection persists via [ThemeStore].
 */
class ThemeViewModel : ViewModel() {
    private val analytics = KoinPlatform.getKoin().get<Analytics>()
    private val store = KoinPlatform.getKoin().get<ThemeStore>()
    private val resources = KoinPlatform.getKoin().get<ResourceProvider>()

    /**
     * Seeded with the store's current value so the picker has a mode before the collector first
     * runs.
     */
    private val _mode = MutableStateFlow(viewModelScope, store.current)

    @NativeCoroutinesState
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    /** Every option, in display order. */
    val available: List<ThemeMode> = ThemeMode.entries

    init {
        viewModelScope.coroutineScope.launch {
            // Mirrors the store into this view-model's flow, so changes made through the store
            // elsewhere also reach the picker; collection stops with viewModelScope.
            store.mode.collect { _mode.value = it }
        }
    }

    val title: String get() = resources.string(AppString.ThemeTitle)

    /** The localized label for [mode], resolved fresh on each call. */
    fun label(mode: ThemeMode): String = resources.string(
        when (mode) {
            ThemeMode.System -> AppString.ThemeSystem
            ThemeMode.Light -> AppString.ThemeLight
            ThemeMode.Dark -> AppString.ThemeDark
        },
    )

    /**
     * Choose [mode]: logs a `theme_changed` event with the mode's code and sets the `theme`
     * property, then persists it.
     */
    fun select(mode: ThemeMode) {
        // Analytics fire before persisting, so they are sent even when the mode is unchanged and
        // setMode does nothing.
        analytics.action(name = "theme_changed", params = mapOf("mode" to mode.code))
        analytics.property(name = "theme", value = mode.code)
        store.setMode(mode)
    }
}
