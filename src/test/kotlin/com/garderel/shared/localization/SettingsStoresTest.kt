/*
 * Each store is built over a fresh wrapper of the same "garderel.settings" preferences, so a new
 * store reads what an earlier one wrote. The fallback test writes the language key directly and
 * changes the JVM's default locale, which is restored after each test.
 */
package com.garderel.shared.localization

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garderel.shared.resources.Lang
import com.garderel.shared.theme.ThemeMode
import com.garderel.shared.theme.ThemeStore
import com.russhwolf.settings.SharedPreferencesSettings
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The theme and language choices persist in the app's settings file and come back in new stores. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoresTest {
    /**
     * Captured when the test instance is created, so that the locale set at 426 and 428 cannot
     * leak into other tests.
     */
    private val systemLocale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(systemLocale)

    private fun settings() = SharedPreferencesSettings(
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("garderel.settings", Context.MODE_PRIVATE),
    )

    @Test fun themeAndLanguageChoicesSurviveANewStore() {
        ThemeStore(settings()).setMode(ThemeMode.Dark)
        LanguageStore(settings()).setLanguage(Lang.En)

        assertEquals(ThemeMode.Dark, ThemeStore(settings()).current)
        assertEquals(Lang.En, LanguageStore(settings()).current)
    }

    @Test fun languageFallsBackFromAnUnsupportedTagToTheDeviceThenTheDefault() {
        val settings = settings()
        // An unsupported regional tag resolves to its supported base language.
        settings.putString("garderel.language", "en-GB")
        assertEquals(Lang.En, LanguageStore(settings).current)

        settings.putString("garderel.language", "kk")
        Locale.setDefault(Locale.forLanguageTag("ru-KZ"))
        // "kk" is unsupported, so the device locale ru-KZ decides the language.
        assertEquals(Lang.Ru, LanguageStore(settings).current)
        Locale.setDefault(Locale.forLanguageTag("de-DE"))
        // Neither the stored tag nor the de-DE device locale is supported, so the default is used.
        assertEquals(Lang.Default, LanguageStore(settings).current)
    }
}
