/*
 * Mirrors one stored boolean in a state flow that starts from the saved value. Both dismiss and
 * reset change storage before updating the flow, so current observers and a store built later from
 * the same settings agree.
 */
package com.garderel.shared.home

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Tracks whether the company setup Home card has been dismissed, persisted in Settings.
class CompanySetupHintStore(private val settings: Settings) {
    private val _dismissed = MutableStateFlow(settings.getBoolean(KEY, false))

    val dismissed: StateFlow<Boolean> = _dismissed.asStateFlow()

    fun dismiss() {
        // When the flag is already set, this skips a repeated write to storage.
        if (_dismissed.value) return

        settings.putBoolean(KEY, true)
        _dismissed.value = true
    }

    fun reset() {
        settings.remove(KEY)
        _dismissed.value = false
    }

    private companion object {
        const val KEY = "garderel.hint.companySetup.dismissed"
    }
}
