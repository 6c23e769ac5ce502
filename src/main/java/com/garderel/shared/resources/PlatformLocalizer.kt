package com.garderel.shared.resources

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Reads [AppString] and [AppError] texts from Android resources for a chosen
 * [Lang], independent of the system locale.
 */
class PlatformLocalizer(private val context: Context) {

    /** [Resources] of a context whose configuration uses the locale of [lang]. */
    private fun resources(lang: Lang): Resources {
        // Copied so that changing the locale leaves the shared context's configuration untouched.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(lang.code))
        return context.createConfigurationContext(configuration).resources
    }

    fun string(lang: Lang, id: AppString, args: List<Any>): String {
        val resources = resources(lang)
        // With no args the text is returned unformatted, so a "%%" in it stays doubled.
        if (args.isEmpty()) {
            return resources.getString(id.resId())
        }
        return resources.getString(id.resId(), *args.toTypedArray())
    }

    /** Text for a backend error code; an unknown code is returned unchanged. */
    fun error(lang: Lang, code: String): String {
        // An unmapped code falls back to the raw code, so the UI still shows something.
        val error = AppError.fromCode(code) ?: return code
        return resources(lang).getString(error.resId())
    }
}
