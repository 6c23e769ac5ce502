/*
 * Checks under Robolectric that PlatformLocalizer picks texts by the language passed to it, fills
 * in format arguments and translates backend error codes. It also checks that every AppString,
 * AppError and GarderelIcon entry maps to a packaged resource. One Application context serves both
 * the localizer and the direct resource lookups.
 */
package com.garderel.shared.resources

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Texts come from the packaged resources in the chosen language, whatever the device's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlatformLocalizerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built on the same context that the last test reads with getString, so both see the same
     * packaged resources.
     */
    private val localizer = PlatformLocalizer(app)

    @Test fun sameStringDiffersByLanguageAndTakesArguments() {
        val ru = localizer.string(Lang.Ru, AppString.SignIn, emptyList())
        val en = localizer.string(Lang.En, AppString.SignIn, emptyList())
        assertTrue(ru.isNotBlank() && en.isNotBlank())
        assertNotEquals(ru, en)
        // PdfPage takes one argument; only its presence in the result is checked, not where it
        // lands.
        assertTrue(localizer.string(Lang.En, AppString.PdfPage, listOf("7")).contains("7"))
    }

    @Test fun backendErrorCodesAreTranslatedAndUnknownOnesKept() {
        val code = AppError.AuthInvalidCredentials.code
        assertNotEquals(localizer.error(Lang.Ru, code), localizer.error(Lang.En, code))
        // A known code must come back translated, not as the raw code.
        assertNotEquals(code, localizer.error(Lang.En, code))
        // A code with no translation is returned unchanged as the text.
        assertEquals("no_such_code", localizer.error(Lang.En, "no_such_code"))
    }

    @Test fun everyStringErrorAndIconResolvesToAPackagedResource() {
        // Each entry's name is the assertion message, so a failure names the entry whose resource
        // is empty or missing.
        AppString.entries.forEach { assertTrue(it.name, app.getString(it.resId()).isNotEmpty()) }
        AppError.entries.forEach { assertTrue(it.name, app.getString(it.resId()).isNotEmpty()) }
        GarderelIcon.entries.forEach { assertTrue(it.name, app.resources.getDrawable(it.resId(), null) != null) }
    }
}
