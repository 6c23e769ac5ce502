// Stand-in for the Garderel backend (the app's REST API and realtime socket, which can't be had here): a small Ktor
// server that keeps its state in memory and does the work of each endpoint the app calls (Routes.kt, Realtime.kt).
// `mvn -B -q test-compile exec:java@stub-server` serves it on 127.0.0.1:3000 (`-Dstub.port=N` for another port);
// tests start it in-process with [StubServer.start]. Later areas add their endpoints beside these.
package com.garderel.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

val StubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

class StubServer private constructor(
    /** The catalogue read at start, for the areas that serve it. */
    val seed: Seed,
    accessTtl: Duration,
    refreshTtl: Duration,
) {
    val clock = StubClock()
    /** The state; its `accessTtl` and `refreshTtl` apply to the tokens issued from then on. */
    val store = Store(seed, clock, accessTtl, refreshTtl)
    /** The mails sent: `mail.lastLink(email)`, `mail.lastCode(email)`. */
    val mail = MailOutbox()
    val realtime = Realtime(store)
    val contacts = ContactsState(this)
    /** The exhibitions, participations and chat threads (ExhibitionsRoutes.kt). */
    val exhibitions = ExhibitionsState(seed, store)
    /** Organisation profiles, team and stand managers; the notifications feed (ProfileRoutes.kt). */
    val organizations = OrganizationsState(this)
    val notifications = Notifications(this)
    /** The stands, their materials and the companies' material catalogues (StandsRoutes.kt). */
    val stands = StandsState(this)
    /** The chats: messages, read marks, folders and flags of the threads (ChatsRoutes.kt). */
    val chats = ChatsState(this)
    private lateinit var server: EmbeddedServer<*, *>
    private var host = "127.0.0.1"

    /** The port bound (the one asked for, or a free one for 0). */
    var port = 0
        private set
    val baseUrl: String get() = "http://$host:$port"

    /** Moves the server's clock forward: tokens whose expiry falls within [by] are expired from then on. */
    fun advanceClock(by: Duration) = clock.advance(by)

    /** Sends the realtime event [type] with [payload] to [userId]'s open sockets. */
    fun publish(userId: String, type: String, payload: JsonObject = JsonObject(emptyMap())) = realtime.publish(userId, type, payload)

    fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 1_000)

    /** After [stop], serves again on the same host and port with the state kept, as a backend back from an outage. */
    fun restart() { server = embeddedServer(CIO, port = port, host = host) { module() }.start(wait = false) }

    private fun Application.module() {
        install(DefaultHeaders)
        install(ContentNegotiation) { json(StubJson) }
        install(WebSockets)
        install(StatusPages) {
            exception<ApiError> { call, e -> call.respond(e.status, ErrorBody(e.code)) }
            // A body that doesn't decode into the request's DTO.
            exception<BadRequestException> { call, _ -> call.respond(HttpStatusCode.BadRequest, ErrorBody("VALIDATION_ERROR")) }
            exception<Throwable> { call, e ->
                if (e is CancellationException) throw e
                e.printStackTrace()
                call.respond(HttpStatusCode.InternalServerError, ErrorBody("UNKNOWN_ERROR"))
            }
            status(HttpStatusCode.NotFound) { call, _ -> call.respond(HttpStatusCode.NotFound, ErrorBody("NOT_FOUND")) }
        }
        routing {
            route("/api/v1") {
                authRoutes(this@StubServer)
                homeRoutes(this@StubServer)
                profileRoutes(this@StubServer)
                contactsRoutes(this@StubServer)
                exhibitionRoutes(this@StubServer)
                organizationRoutes(this@StubServer)
                standsRoutes(this@StubServer)
                chatsRoutes(this@StubServer)
                companyRoutes(this@StubServer)
                meetingsRoutes(this@StubServer)
            }
            fileRoutes(store)
        }
    }

    companion object {
        /** Starts a server on [host]:[port] (0 = a free port) with the catalogue of [seed] (null = none). */
        fun start(
            port: Int = 3000,
            seed: File? = File("stubs/server/seed.json"),
            accessTtl: Duration = 15.minutes,
            refreshTtl: Duration = 30.days,
            host: String = "127.0.0.1",
        ): StubServer = StubServer(Seed.load(seed), accessTtl, refreshTtl).apply {
            this.host = host
            server = embeddedServer(CIO, port = port, host = host) { module() }.start(wait = false)
            this.port = runBlocking { server.engine.resolvedConnectors().first().port }
        }
    }
}

/** `--port=N` (default 3000), `--seed=FILE` (default stubs/server/seed.json); serves until the process is stopped. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')
    val server = StubServer.start(port = arg("port")?.toInt() ?: 3000, seed = File(arg("seed") ?: "stubs/server/seed.json"))
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Garderel stub server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
