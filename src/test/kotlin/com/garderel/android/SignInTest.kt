/*
 * Robolectric tests that follow the start and sign-in paths of MainActivity against the stub
 * server. Each test launches the app, sometimes with a link. It either signs in with the harness's
 * account or types into the form through the harness, and then waits for a screen's text.
 * Server-side effects are checked directly: mailed links in the stub mailbox, a stopped and
 * restarted server, an advanced server clock. Token state is checked through the TokenStorage that
 * Koin provides.
 */
package com.garderel.android

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.garderel.data.TokenStorage
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.testing.AppHarness
import com.garderel.testing.AppHarness.Companion.PASSWORD
import java.net.URL
import kotlin.time.Duration.Companion.days
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start and sign-in, as a new user goes through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A new harness for each test instance, and so for each test.
     */
    @get:Rule val app = AppHarness()

    /**
     * The Exhibitions tab label is the marker that the signed-in shell is showing.
     */
    private fun signedIn() = app.waitForText(app.text(AppString.TabExhibitions))

    @Test fun splashAndLoadingLeadToSignIn() {
        app.launch()
        app.waitForText(app.text(AppString.SignInTitle))
        // A text field whose shown text is the password hint confirms the sign-in form rendered.
        app.inView(hasSetTextAction() and hasText(app.text(AppString.PasswordHint))).assertExists()
    }

    @Test fun aSignedOutUserOpensAQrLinkInTheBrowserAsItsJoinPage() {
        // The app is launched, signed out, with a QR link.
        app.launch("https://go.links.example/q/T0K3N")
        app.waitForText(app.text(AppString.SignInTitle))
        // nextStartedActivity takes the next intent the app started; here that is the browser
        // view.
        val opened = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The path's "q" becomes "join", and the same last segment is kept.
        assertEquals("https://go.links.example/join/T0K3N", opened.dataString)
    }

    @Test fun wrongPasswordShowsTheServersErrorAndAnEmptyFieldIsRefused() {
        val email = app.account()
        app.launch()
        app.waitForText(app.text(AppString.SignInTitle))
        app.type(app.text(AppString.EmailHint), email)
        // With only the email filled in, the sign-in button stays disabled.
        app.compose.onNode(hasClickAction() and hasText(app.text(AppString.SignIn))).assertIsNotEnabled()
        app.type(app.text(AppString.PasswordHint), "not-the-password")
        app.tap(app.text(AppString.SignIn))
        // The expected message is resolved from the server's error code through the same
        // ResourceProvider the app uses.
        app.waitForText(KoinPlatform.getKoin().get<ResourceProvider>().errorString("AUTH_INVALID_CREDENTIALS"))
    }

    @Test fun registerThenConfirmThroughTheMailedLinkSignsIn() {
        val email = AppHarness.newEmail()
        app.launch()
        app.waitForText(app.text(AppString.SignInTitle))
        // substring matching, since the sign-up control's text contains the label along with other
        // words.
        app.tap(app.text(AppString.SignUp), substring = true)
        app.waitForText(app.text(AppString.SignUpTitle))
        app.type(app.text(AppString.EmailHint), email)
        app.type(app.text(AppString.PasswordHint), PASSWORD)
        app.type(app.text(AppString.ConfirmPasswordHint), PASSWORD)
        app.type(app.text(AppString.OrganizationNameHint), "Expo Trade")
        app.type(app.text(AppString.InnHint), "7701234567")
        app.tap(app.text(AppString.SignUp))
        runCatching { app.waitForText(app.text(AppString.CheckEmailTitle)) }.onFailure { println("DBG " + app.screenTexts()); throw it }
        // The user opens the mailed link in a browser; the waiting screen's polling notices it.
        URL(app.server.mail.lastLink(email)).readText()
        signedIn()
    }

    @Test fun forgotPasswordSendsAReset() {
        val email = app.account()
        app.launch()
        app.waitForText(app.text(AppString.SignInTitle))
        app.tap(app.text(AppString.ForgotPassword))
        app.type(app.text(AppString.EmailPlaceholder), email)
        app.tap(app.text(AppString.ForgotSubmit))
        app.waitForText(app.text(AppString.ForgotSent))
        // The reset mail's link carries a reset token in its query.
        assertTrue(app.server.mail.lastLink(email)!!.contains("/auth/reset?token="))
    }

    @Test fun aStoredSessionIsRestoredOnTheNextStart() {
        val email = app.account()
        app.launch()
        app.signIn(email)
        signedIn()
        // restart relaunches the app; the stored tokens must lead straight to the signed-in shell.
        app.restart()
        signedIn()
    }

    @Test fun connectionErrorThenRetryOnceTheServerIsBack() {
        val email = app.account()
        app.launch()
        app.signIn(email)
        signedIn()
        app.server.stop()
        // With the server down, the restored session can't be checked, and the connection-error
        // screen shows.
        app.restart()
        app.waitForText(app.text(AppString.ConnectionErrorTitle))
        app.server.restart()
        // Retry repeats the start-up check, which now reaches the server again.
        app.tap(app.text(AppString.Retry))
        signedIn()
    }

    @Test fun anExpiredRefreshTokenSignsTheUserOut() {
        val email = app.account()
        app.launch()
        app.signIn(email)
        signedIn()
        // The server clock moves 31 days on; on the next start the test expects the stored refresh
        // token to be refused.
        app.server.advanceClock(31.days)
        app.restart()
        app.waitForText(app.text(AppString.SignInTitle))
        // Signing out must also clear the stored tokens.
        assertNull(KoinPlatform.getKoin().get<TokenStorage>().tokens())
    }
}
