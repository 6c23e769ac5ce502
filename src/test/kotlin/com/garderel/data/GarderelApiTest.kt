/*
 * Before each test, a JDK HttpServer starts on a loopback port picked by the system, with one
 * handler for every path. The handler records each request and replies from a per-route queue.
 * GarderelApi is then built against that port. Each test arranges replies with answer(), calls the
 * API or a repository on top of it, and inspects the recorded requests, the stored tokens or the
 * captured log. After each test, the server is stopped and the tokens are cleared.
 */
package com.garderel.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garderel.shared.core.absoluteUrl
import com.russhwolf.settings.SharedPreferencesSettings
import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.ResponseException
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * GarderelApi's client rules against a plain local HTTP endpoint that answers with chosen statuses
 * and bodies and records every request; also the server-time offset kept from each response's Date
 * header and the media URLs joined to the base.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GarderelApiTest {
    /**
     * clientRef is null when the request had no client-ref header.
     */
    private class Seen(val method: String, val path: String, val clientRef: String?)

    /**
     * Port 0 lets the system choose a free port, which is read back when the base URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Concurrent lists are used because the handler writes from server threads while the test
     * reads from its own thread.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    /** "METHOD /path" to the answers still to give; the last one repeats. */
    private val answers = ConcurrentHashMap<String, ArrayDeque<Pair<Int, String>>>()
    private val log = CopyOnWriteArrayList<String>()

    private val tokens = TokenStorage(
        SharedPreferencesSettings(
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("api-test", Context.MODE_PRIVATE),
        ),
    )
    /**
     * Every level's message is evaluated and appended to log, so the redaction test sees all
     * output. Tags are ignored.
     */
    private val logger = object : Logger {
        override fun d(tag: String, message: () -> String) { log += message() }
        override fun e(tag: String, throwable: Throwable?, message: () -> String) { log += message() }
        override fun w(tag: String, throwable: Throwable?, message: () -> String) { log += message() }
    }
    private lateinit var api: GarderelApi

    @Before fun start() {
        server.createContext("/") { exchange ->
            val key = "${exchange.requestMethod} ${exchange.requestURI.path}"
            seen += Seen(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst(CLIENT_REF_HEADER))
            val queue = answers[key]
            // Locks the test instance so that checking the queue's size and popping from it happen
            // together. Example: replies (503, 200) give 503 first and then 200 on every later
            // call.
            val (status, body) = synchronized(this) {
                when {
                    queue == null -> 404 to "no route"
                    queue.size > 1 -> queue.removeFirst()
                    else -> queue.first()
                }
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length is the body's byte count, which is what the client reads.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        api = GarderelApi(
            tokens, SessionEvents(), logger, NetworkState(),
            baseUrl = "http://127.0.0.1:${server.address.port}", webappUrl = "http://127.0.0.1:1", langProvider = { "en" },
        )
    }

    @After fun stop() {
        server.stop(0)
        // Clears stored tokens so none carry into the next test through the "api-test"
        // preferences.
        tokens.clear()
    }

    private fun answer(route: String, vararg replies: Pair<Int, String>) {
        // Replaces any earlier queue for the route, which is how the second half of the client-ref
        // test starts fresh.
        answers[route] = ArrayDeque(replies.toList())
    }

    @Test fun anErrorBodyBecomesApiExceptionWithItsCodeAndOtherBodiesStayResponseErrors() = runBlocking {
        answer("POST /api/v1/auth/login", 401 to """{"code":"AUTH_INVALID_CREDENTIALS"}""")
        // assertThrows takes a plain block, so the suspending call runs in a nested runBlocking.
        val error = assertThrows(ApiException::class.java) { runBlocking { api.login("a@b.c", "wrong") } }
        assertEquals("AUTH_INVALID_CREDENTIALS", error.code)
        assertEquals(401, error.status)
        // A rejected sign-in is not a stale token: nothing is refreshed and nothing is stored.
        assertTrue(seen.none { it.path.endsWith("/auth/refresh") })
        assertNull(tokens.tokens())

        // A non-JSON body with a 404 is expected to surface as a Ktor ResponseException that
        // carries the status.
        answer("GET /api/v1/me", 404 to "<html>not found</html>")
        val other = assertThrows(ResponseException::class.java) { runBlocking { api.me() } }
        assertEquals(404, other.response.status.value)
    }

    @Test fun aPostIsReplayedOnlyWhenItCarriesAClientRef() = runBlocking {
        val message = """{"id":"m1","threadId":"t1","body":"hi","createdAt":"2025-01-01T00:00:00Z"}"""
        answer("POST /api/v1/chats/threads/t1/messages", 503 to "busy", 200 to message)
        // With no client ref, the 503 reaches the caller and no second request is made.
        assertThrows(ResponseException::class.java) { runBlocking { api.sendChatMessage("t1", "hi", null) } }
        assertEquals(1, seen.size)

        seen.clear()
        answer("POST /api/v1/chats/threads/t1/messages", 503 to "busy", 200 to message)
        assertEquals("m1", api.sendChatMessage("t1", "hi", "ref-1").id)
        // The 503 is retried once, and both attempts carry the same ref.
        assertEquals(listOf("ref-1", "ref-1"), seen.map { it.clientRef })
    }

    @Test fun tokensAreRedactedInTheLog() = runBlocking {
        // Stored tokens make the request below send an Authorization header whose logged form must
        // be redacted.
        tokens.save("access-SECRET-1", "refresh-SECRET-2", "u1")
        answer("GET /api/v1/me", 200 to """{"id":"u1","email":"a@b.c"}""")
        api.me()
        // The realtime socket carries the access token in its URL; the handshake fails here.
        runCatching { api.openRealtimeSocket() }

        val text = log.joinToString("\n")
        assertTrue(text, text.contains("Bearer <redacted>"))
        assertTrue(text, text.contains("token=<redacted>"))
        // Neither token may leak, whether from the header or from the socket URL's query.
        assertFalse(text, text.contains("SECRET"))
    }

    @Test fun offlineCacheServesTheLastGoodValueOnlyWhenTheNetworkFails() = runBlocking {
        val org = OrgRepository(api, OfflineCache(tokens))
        // The first call gets 200, and every later call gets the 403.
        answer("GET /api/v1/organization", 200 to """{"id":"o1","name":"Acme"}""", 403 to """{"code":"ORG_FORBIDDEN"}""")
        assertEquals("Acme", org.myOrganization(force = true).name)

        // A server refusal is not a network failure: it reaches the caller.
        val refused = assertThrows(ApiException::class.java) { runBlocking { org.myOrganization(force = true) } }
        assertEquals("ORG_FORBIDDEN", refused.code)

        // With the server gone, connections fail, and the last successful organization is served.
        server.stop(0)
        assertEquals("Acme", org.myOrganization(force = true).name)
    }

    @Test fun theServerTimeOffsetFollowsTheDateHeaderAndReturnsToZeroOnceTheClocksAgree() {
        val network = NetworkState()
        val now = Instant.now()
        fun header(at: Instant) = DateTimeFormatter.RFC_1123_DATE_TIME.format(at.atOffset(ZoneOffset.UTC))
        // A server one hour ahead gives an offset near 3600. The 2-second tolerance covers the
        // header's whole-second precision and the elapsed time.
        network.onSuccess(serverDateHeader = header(now.plusSeconds(3_600)))
        assertEquals(3_600.0, network.serverTimeOffsetSeconds.value.toDouble(), 2.0)
        // The device clock was set right: the server's Date now matches it.
        network.onSuccess(serverDateHeader = header(now))
        // The check is exact, with no tolerance, even though the header drops the sub-second part
        // of now.
        assertEquals(0L, network.serverTimeOffsetSeconds.value)
    }

    @Test fun aMediaPathJoinsTheBaseWithOneSlash() {
        val expected = "${api.baseUrl}/files/a.png"
        assertEquals(expected, absoluteUrl(api.baseUrl, "/files/a.png"))
        // The base without a trailing slash plus a path with a leading one, and the reverse, both
        // give one slash.
        assertEquals(expected, absoluteUrl("${api.baseUrl}/", "files/a.png"))
    }
}
