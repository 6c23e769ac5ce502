package com.garderel.android.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One-slot channel holding the pending deep-link value until it is consumed.
 */
object AppDeeplinks {
    /**
     * Null means no link is pending.
     */
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /**
     * Replaces any unconsumed link; offering a string equal to the current value emits nothing
     * new.
     */
    fun offer(value: String) { _pending.value = value }

    fun consumed(value: String) {
        // Compare-and-clear avoids erasing a newer link which arrived while this one was
        // being handled.
        if (_pending.value == value) {
            _pending.value = null
        }
    }
}
