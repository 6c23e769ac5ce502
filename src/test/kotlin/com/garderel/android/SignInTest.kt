package com.garderel.android

import com.garderel.shared.resources.AppString
import com.garderel.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start and sign-in (issue 6), through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val app = AppHarness()

    @Test fun splashLeadsToSignIn() {
        app.launch()
        app.waitForText(app.text(AppString.SignInTitle))
        println(app.screenTexts())
    }
}
