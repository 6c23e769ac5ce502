/*
 * Runs registration, confirmation, login, token refresh and logout through AuthRepository,
 * SessionController and TokenStorage as Koin provides them, against an in-process StubServer. The
 * server starts first because its baseUrl goes into initKoinAndroid. Teardown logs out before
 * stopping Koin and the server. Tests move the server's clock forward to expire tokens, and read
 * its mail and realtime records to see what the client did.
 */
package com.garderel.shared.session

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garderel.data.ApiException
import com.garderel.data.AuthRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.TokenStorage
import com.garderel.shared.di.initKoinAndroid
import com.garderel.stubs.server.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The session against the stand-in backend, through the classes as the app's Koin graph wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStubServerTest {
    private lateinit var server: StubServer
    private lateinit var auth: AuthRepository
    private lateinit var session: SessionController
    private lateinit var tokens: TokenStorage

    @Before fun start() {
        // Port 0 takes any free port; baseUrl carries the one chosen, so parallel runs do not
        // collide.
        server = StubServer.start(port = 0)
        initKoinAndroid(ApplicationProvider.getApplicationContext<Context>(), baseUrl = server.baseUrl)
        val koin = KoinPlatform.getKoin()
        auth = koin.get()
        session = koin.get()
        tokens = koin.get()
    }

    @After fun stop() {
        // Logging out while Koin still runs leaves the session's dependencies available to clear
        // stored tokens.
        session.logout()
        stopKoin()
        server.stop()
    }

    /**
     * Suspends until the state flow emits exactly this state; throws a timeout after 10 s instead
     * of hanging.
     */
    private suspend fun awaitState(state: AppState) = withTimeout(10_000) { session.state.first { it == state } }

    private fun open(link: String) {
        val connection = URL(link).openConnection() as HttpURLConnection
        // A 200 means the server accepted the confirmation link.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test fun registerConfirmLoginRefreshAndLogout() = runBlocking {
        val email = "anna@example.com"
        val registered = auth.register(email, "password-1", "Anna Fairs", "7707083893")
        assertFalse(registered.emailVerified)
        session.onPendingConfirmation(registered.email)
        assertEquals(AppState.PendingConfirmation(email), session.state.value)

        // The confirmation link of the "mail"; the waiting screen's poll then sees the address confirmed.
        open(server.mail.lastLink(email)!!)
        val confirmed = auth.currentUser()
        assertTrue(confirmed.emailVerified)
        session.onAuthenticated(confirmed.email)
        session.logout()
        // Logout changes the state asynchronously, so this waits for the change rather than
        // reading value as the pending check above does.
        awaitState(AppState.NotAuthorized)
        assertNull(tokens.tokens())

        val user = auth.login(email, "password-1")
        session.onAuthenticated(user.email)
        assertEquals(AppState.Authorized(AuthUser(email)), session.state.value)
        assertEquals(user.id, auth.currentUser().id)
        // The realtime socket that onAuthenticated starts opens with the access token and reports the open chat.
        KoinPlatform.getKoin().get<RealtimeClient>().viewChat("test", "thread-1")
        // Polls every 100 ms until the server has recorded exactly this one viewed thread for the
        // user.
        withTimeout(10_000) { while (server.realtime.viewedThreads(user.id!!) != listOf("thread-1")) delay(100) }

        // The access token expires: the next call refreshes it (the refresh token rotates) and goes through.
        val before = tokens.tokens()!!
        // Moving the server clock forward expires the access token at once; the refresh token
        // still works, as the following call succeeds.
        server.advanceClock(16.minutes)
        assertEquals(email, auth.currentUser().email)
        val after = tokens.tokens()!!
        assertNotEquals(before.access, after.access)
        // Both tokens must change: the refresh rotates the refresh token too.
        assertNotEquals(before.refresh, after.refresh)
        assertEquals(AppState.Authorized(AuthUser(email)), session.state.value)

        session.logout()
        awaitState(AppState.NotAuthorized)
        assertNull(tokens.tokens())
        assertNull(auth.user.value)
    }

    @Test fun aRejectedRefreshEndsTheSession() = runBlocking {
        val email = "boris@example.com"
        auth.register(email, "password-2", "Boris Stands", "7736050003")
        val user = auth.login(email, "password-2")
        // Any state other than NotAuthorized works here; the later wait proves the rejected
        // refresh moved the session out of it.
        session.onPendingConfirmation(user.email)

        // Both tokens expire: the refresh is refused, the stored tokens go and the session ends.
        server.advanceClock(31.days)
        // currentUser suspends, so the lambda that assertThrows runs needs its own runBlocking.
        val error = assertThrows(ApiException::class.java) { runBlocking { auth.currentUser() } }
        assertEquals("AUTH_TOKEN_INVALID", error.code)
        awaitState(AppState.NotAuthorized)
        assertNull(tokens.tokens())
    }
}
