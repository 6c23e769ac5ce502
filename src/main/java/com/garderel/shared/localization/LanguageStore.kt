package com.garderel.shared.localization

import com.russhwolf.settings.Settings
import com.garderel.shared.resources.Lang

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the user's language choice and holds the current selection in a hot [StateFlow]
 * so the UI re-renders reactively.
 */
class LanguageStore(private val settings: Settings) {

    /** The languages offered in the picker. */
    val available: List<Lang> = Lang.entries

    /**
     * Read once at construction, so later device language changes are not picked up.
     */
    private val _language = MutableStateFlow(load())
    val language: StateFlow<Lang> = _language.asStateFlow()

    val current: Lang get() = _language.value

    fun setLanguage(language: Lang) {
        // Repeating the current choice skips the settings write.
        if (_language.value == language) return
        // Saved before publishing, so collectors reacting to the new value find it already
        // persisted.
        settings.putString(KEY, language.code)
        _language.value = language
    }

    /** Saved choice wins; otherwise the device language when supported; otherwise [Lang.Default]. */
    private fun load(): Lang =
        Lang.fromCode(settings.getStringOrNull(KEY))
            ?: Lang.fromCode(currentSystemLanguageCode())
            ?: Lang.Default

    private companion object {
        /**
         * Renaming this key drops every stored language choice.
         */
        const val KEY = "garderel.language"
    }
}
