package com.garderel.shared.resources

import com.garderel.shared.localization.LanguageStore
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel-facing handle to localized strings.
 *
 * Resolves [AppString] ids and backend error codes through [string]/[errorString]
 * in the language of [LanguageStore.current]; [language] reports language switches.
 */
class ResourceProvider(
    private val store: LanguageStore,
    private val platform: PlatformLocalizer,
) {
    val language: StateFlow<Lang> = store.language
    val available: List<Lang> = store.available

    /**
     * The language is read at call time, so returned text does not update later; observe
     * [language] to refresh.
     */
    fun string(id: AppString, vararg args: Any): String = platform.string(store.current, id, args.asList())

    /** Maps a backend error code (e.g. `EXCHANGE_EXPIRED`) to the current-language text. */
    fun errorString(code: String): String = platform.error(store.current, code)

    /**
     * Switching goes through the store, which also drives [language].
     */
    fun setLanguage(language: Lang) = store.setLanguage(language)
}
