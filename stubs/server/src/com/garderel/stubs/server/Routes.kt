// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the endpoints under /api/v1 of accounts
// (register, login by password or e-mail code, token refresh, e-mail confirmation, password reset), the profile
// (/me, avatar, password), push tokens and the realtime socket, and the uploaded files under /files/.
package com.garderel.stubs.server

import com.garderel.data.dto.DeletePushTokenRequest
import com.garderel.data.dto.EmailCodeChallengeDto
import com.garderel.data.dto.EmailCodeRequest
import com.garderel.data.dto.LoginRequest
import com.garderel.data.dto.OrganizationRefDto
import com.garderel.data.dto.PushTokenRequest
import com.garderel.data.dto.RefreshRequest
import com.garderel.data.dto.RegisterRequest
import com.garderel.data.dto.UpdateProfileRequest
import com.garderel.data.dto.UserDto
import com.garderel.data.dto.VerifyEmailCodeRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable class ErrorBody(val code: String)
@Serializable class TokenBody(val accessToken: String, val refreshToken: String, val user: UserDto)
@Serializable class EmailBody(val email: String)
@Serializable class ChangePasswordBody(val currentPassword: String, val newPassword: String)

/** Scheme, host and port the caller reached this server by: the root of the links and file URLs it is given. */
val ApplicationCall.origin: String get() = "http://" + (request.headers[HttpHeaders.Host] ?: "127.0.0.1")

/** The user of the call's bearer access token; 401 AUTH_TOKEN_INVALID without a live one. */
fun ApplicationCall.user(store: Store): User =
    request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.let { store.userByAccess(it.substring(7).trim()) }
        ?: throw ApiError(HttpStatusCode.Unauthorized, "AUTH_TOKEN_INVALID")

fun User.dto(call: ApplicationCall) = UserDto(
    id = id,
    email = email,
    emailVerified = emailVerified,
    status = if (emailVerified) "active" else "pending_confirmation",
    firstName = firstName,
    lastName = lastName,
    phone = phone,
    position = position,
    orgRole = orgRole,
    avatarUrl = avatarPath?.let { "${call.origin}/files/$it" },
    avatarIsCustom = avatarPath != null,
    organization = OrganizationRefDto(org.id, org.name),
)

private suspend fun ApplicationCall.respondTokens(server: StubServer, user: User) {
    val (access, refresh) = server.store.issueTokens(user)
    respond(TokenBody(access, refresh, user.dto(this)))
}

private fun ApplicationCall.mailConfirmation(server: StubServer, user: User) =
    server.mail.send(Mail(user.email, link = "$origin/api/v1/auth/confirm?token=${server.store.newConfirmToken(user)}"))

fun Route.authRoutes(server: StubServer) {
    val store = server.store
    post("/auth/register") {
        val body = call.receive<RegisterRequest>()
        val user = store.register(body.email, body.password, body.organizationName, body.inn)
        call.mailConfirmation(server, user)
        call.respondTokens(server, user)
    }
    post("/auth/login") {
        val body = call.receive<LoginRequest>()
        call.respondTokens(server, store.login(body.email, body.password))
    }
    post("/auth/refresh") {
        call.respondTokens(server, store.useRefresh(call.receive<RefreshRequest>().refreshToken))
    }
    post("/auth/email-code") {
        val challenge = store.newChallenge(call.receive<EmailCodeRequest>().email)
        server.mail.send(Mail(challenge.email, code = challenge.code))
        call.respond(EmailCodeChallengeDto(challenge.id, challenge.expiresAt.toString(), CODE_RESEND_AFTER.inWholeSeconds.toInt()))
    }
    post("/auth/email-code/verify") {
        val body = call.receive<VerifyEmailCodeRequest>()
        call.respondTokens(server, store.verifyChallenge(body.challengeId, body.code))
    }
    post("/auth/resend-confirmation") {
        val user = call.user(store)
        if (!user.emailVerified) call.mailConfirmation(server, user)
        call.respond(HttpStatusCode.NoContent)
    }
    post("/auth/password-reset") {
        // An unknown e-mail gets the same answer, and no mail.
        store.userByEmail(call.receive<EmailBody>().email)?.let { user ->
            server.mail.send(Mail(user.email, link = "${call.origin}/api/v1/auth/reset?token=${store.newResetToken(user)}"))
        }
        call.respond(HttpStatusCode.NoContent)
    }
    // The links of the mails, opened in a browser: plain text pages.
    get("/auth/confirm") {
        if (store.confirm(call.request.queryParameters["token"].orEmpty())) {
            call.respondText("Your e-mail is confirmed. Return to the app.")
        } else {
            call.respondText("This link is invalid or has expired.", status = HttpStatusCode.BadRequest)
        }
    }
    get("/auth/reset") {
        val password = call.request.queryParameters["password"]
            ?: return@get call.respondText("Add &password=<new password> to this link.", status = HttpStatusCode.BadRequest)
        val outcome = runCatching { store.reset(call.request.queryParameters["token"].orEmpty(), password) }
        when ((outcome.exceptionOrNull() as? ApiError)?.code) {
            null -> call.respondText("Your password is changed. Sign in with it in the app.")
            "VALIDATION_WEAK_PASSWORD" -> call.respondText("The password needs at least 8 characters.", status = HttpStatusCode.BadRequest)
            else -> call.respondText("This link is invalid or has expired.", status = HttpStatusCode.BadRequest)
        }
    }
}

fun Route.profileRoutes(server: StubServer) {
    val store = server.store
    get("/me") { call.respond(call.user(store).dto(call)) }
    patch("/me") {
        val user = call.user(store)
        val body = call.receive<UpdateProfileRequest>()
        // A null field stays as it is; a blank one is cleared.
        body.firstName?.let { user.firstName = it.trim().ifEmpty { null } }
        body.lastName?.let { user.lastName = it.trim().ifEmpty { null } }
        body.phone?.let { user.phone = it.trim().ifEmpty { null } }
        body.position?.let { user.position = it.trim().ifEmpty { null } }
        call.respond(user.dto(call))
    }
    post("/me/avatar") {
        val user = call.user(store)
        var file: StoredFile? = null
        var extension = ""
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file") {
                file = StoredFile(part.provider().toByteArray(), (part.contentType ?: ContentType.Application.OctetStream).toString())
                extension = part.originalFileName?.substringAfterLast('.', "")?.let { if (it.isEmpty()) "" else ".$it" }.orEmpty()
            }
            part.dispose()
        }
        val stored = file?.takeIf { it.bytes.isNotEmpty() } ?: throw invalid()
        val path = "avatars/${user.id}/${UUID.randomUUID()}$extension"
        store.files[path] = stored
        user.avatarPath?.let(store.files::remove)
        user.avatarPath = path
        call.respond(user.dto(call))
    }
    delete("/me/avatar") {
        val user = call.user(store)
        user.avatarPath?.let(store.files::remove)
        user.avatarPath = null
        call.respond(user.dto(call))
    }
    post("/me/password") {
        val user = call.user(store)
        val body = call.receive<ChangePasswordBody>()
        store.changePassword(user, body.currentPassword, body.newPassword)
        call.respond(HttpStatusCode.NoContent)
    }
    post("/push/tokens") {
        val user = call.user(store)
        val body = call.receive<PushTokenRequest>()
        if (body.installId.isBlank() || body.token.isBlank()) throw invalid()
        store.pushTokens[body.installId] = PushToken(user.id, body.token, body.platform, body.appVersion)
        call.respond(HttpStatusCode.NoContent)
    }
    post("/push/tokens/delete") {
        val user = call.user(store)
        val installId = call.receive<DeletePushTokenRequest>().installId
        store.pushTokens.computeIfPresent(installId) { _, token -> token.takeIf { it.userId != user.id } }
        call.respond(HttpStatusCode.NoContent)
    }
    webSocket("/ws") { server.realtime.serve(this, call.request.queryParameters["token"]) }
}

fun Route.fileRoutes(store: Store) {
    get("/files/{path...}") {
        val file = store.files[call.parameters.getAll("path").orEmpty().joinToString("/")]
            ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        call.respondBytes(file.bytes, ContentType.parse(file.contentType))
    }
}
