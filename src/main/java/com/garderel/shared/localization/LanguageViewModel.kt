package com.garderel.shared.localization

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.shared.analytics.Analytics
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.Lang
import com.garderel.shared.resources.ResourceProvider

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatform

/**
 * Screen-shared language state. Mirrors the resources' current language, exposes
 * the [available] choices and a localized [title], and reports every change to [Analytics].
 */
class LanguageViewModel : ViewModel() {
    /**
     * Resolved from the global Koin container at construction; Koin throws if no definition is
     * registered.
     */
    private val analytics: Analytics = KoinPlatform.getKoin().get()
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    /**
     * Seeded synchronously so current holds a real language before the collector below starts.
     */
    private val _current = MutableStateFlow(resources.language.value)
    /** The currently selected language; updates reactively on change. */
    val current: StateFlow<Lang> = _current.asStateFlow()

    /** The languages offered in the picker. */
    val available: List<Lang> = resources.available

    /** Picker prompt in the current language. */
    val title: String get() = resources.string(AppString.SelectLanguage)

    init {
        // Collection runs until viewModelScope is cancelled, keeping current in step with the
        // resources.
        viewModelScope.coroutineScope.launch { resources.language.collect { _current.value = it } }
    }

    /** Applies [lang] and logs a `language_changed` event. */
    fun select(lang: Lang) {
        // Both analytics calls fire before the change is applied, even when lang is already
        // current.
        analytics.action("language_changed", mapOf("lang" to lang.code))
        analytics.property("app_language", lang.code)
        resources.setLanguage(lang)
    }
}
