// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): its state, kept in memory — organisations,
// accounts with PBKDF2-hashed passwords, access and refresh tokens with expiry (refresh tokens single-use), the
// e-mail confirmation and password-reset tokens, login-code challenges, uploaded files and push tokens.
package com.garderel.stubs.server

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

/** A failed call: answered with [status] and the body `{"code": code}` (an AppError code of the app). */
class ApiError(val status: HttpStatusCode, val code: String) : Exception(code)

/** The server's time, to the millisecond (the app reads at most three digits of a fraction); tests move it forward to make tokens expire. */
class StubClock {
    @Volatile private var offset: Duration = Duration.ZERO
    fun now(): Instant = (Instant.now() + offset.toJavaDuration()).truncatedTo(ChronoUnit.MILLIS)
    fun advance(by: Duration) { offset += by }
}

class Org(val id: String, @Volatile var name: String, val inn: String?) {
    /** The exhibitions the organisation takes part in (the seed's `exhibitionIds`, then each new participation). */
    val exhibitionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** A material of an organisation's catalogue: a file stored under /files/[path], or a [link]. */
class CatalogMaterial(
    val id: String, val orgId: String, @Volatile var title: String, val kind: String, val mime: String?,
    val sizeBytes: Long?, val path: String?, val link: String?, @Volatile var visibility: String, val createdAt: Instant,
)

class User(val id: String, val email: String, var passwordHash: String, val org: Org, @Volatile var orgRole: String) {
    @Volatile var emailVerified = false
    /** False once the organisation's owner deactivates the member: no sign-in and no live token. */
    @Volatile var active = true
    @Volatile var firstName: String? = null
    @Volatile var lastName: String? = null
    @Volatile var phone: String? = null
    @Volatile var position: String? = null
    /** Path of the uploaded avatar under /files/, or null. */
    @Volatile var avatarPath: String? = null
}

class Grant(val userId: String, val expiresAt: Instant)
class Challenge(val id: String, val email: String, val code: String, val issuedAt: Instant, val expiresAt: Instant)
class StoredFile(val bytes: ByteArray, val contentType: String)
class PushToken(val userId: String, val token: String, val platform: String, val appVersion: String?)

fun normalEmail(email: String): String = email.trim().lowercase()

class Store(seed: Seed, val clock: StubClock, @Volatile var accessTtl: Duration, @Volatile var refreshTtl: Duration) {
    val orgs = ConcurrentHashMap<String, Org>()
    val users = ConcurrentHashMap<String, User>()
    val files = ConcurrentHashMap<String, StoredFile>()
    /** The organisations' material catalogues, by material id. */
    val materials = ConcurrentHashMap<String, CatalogMaterial>()
    /** Registered push tokens by install id. */
    val pushTokens = ConcurrentHashMap<String, PushToken>()
    private val access = ConcurrentHashMap<String, Grant>()
    private val refresh = ConcurrentHashMap<String, Grant>()
    private val confirmTokens = ConcurrentHashMap<String, Grant>()
    private val resetTokens = ConcurrentHashMap<String, Grant>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val random = SecureRandom()

    init {
        for (company in seed.companies) {
            val id = company["id"]?.jsonPrimitive?.contentOrNull ?: continue
            orgs[id] = Org(id, company["name"]?.jsonPrimitive?.contentOrNull ?: id, company["inn"]?.jsonPrimitive?.contentOrNull).apply {
                company["exhibitionIds"]?.jsonArray?.forEach { exhibitionIds += it.jsonPrimitive.content }
            }
        }
    }

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email == normalEmail(email) }

    @Synchronized
    fun register(email: String, password: String, organizationName: String, inn: String): User {
        val address = normalEmail(email)
        if (!address.contains('@') || organizationName.isBlank() || inn.isBlank()) throw invalid()
        checkPassword(password)
        if (userByEmail(address) != null) throw ApiError(HttpStatusCode.Conflict, "AUTH_EMAIL_TAKEN")
        if (orgs.values.any { it.inn == inn.trim() }) throw ApiError(HttpStatusCode.Conflict, "ORG_INN_TAKEN")
        val org = Org(UUID.randomUUID().toString(), organizationName.trim(), inn.trim())
        orgs[org.id] = org
        return User(UUID.randomUUID().toString(), address, hash(password), org, orgRole = "owner").also { users[it.id] = it }
    }

    fun login(email: String, password: String): User =
        (userByEmail(email)?.takeIf { matches(password, it.passwordHash) }
            ?: throw ApiError(HttpStatusCode.Unauthorized, "AUTH_INVALID_CREDENTIALS"))
            .takeIf { it.active } ?: throw ApiError(HttpStatusCode.Forbidden, "AUTH_ACCOUNT_BLOCKED")

    fun changePassword(user: User, current: String, new: String) {
        if (!matches(current, user.passwordHash)) throw ApiError(HttpStatusCode.BadRequest, "AUTH_WRONG_PASSWORD")
        checkPassword(new)
        user.passwordHash = hash(new)
    }

    /** A new access/refresh pair for [user]. */
    fun issueTokens(user: User): Pair<String, String> {
        val now = clock.now()
        val pair = newToken() to newToken()
        access[pair.first] = Grant(user.id, now + accessTtl.toJavaDuration())
        refresh[pair.second] = Grant(user.id, now + refreshTtl.toJavaDuration())
        return pair
    }

    /** The user of a live access token, or null for an unknown or expired one. */
    fun userByAccess(token: String): User? = live(access[token])

    /** Spends [refreshToken] (each one works once) for the user it was issued to. */
    fun useRefresh(refreshToken: String): User =
        live(refresh.remove(refreshToken)) ?: throw ApiError(HttpStatusCode.Unauthorized, "AUTH_TOKEN_INVALID")

    fun newConfirmToken(user: User): String = newToken().also { confirmTokens[it] = Grant(user.id, clock.now() + LINK_TTL) }
    fun newResetToken(user: User): String = newToken().also { resetTokens[it] = Grant(user.id, clock.now() + LINK_TTL) }

    /** Confirms the e-mail of the token's user; false for an unknown, used or expired token. */
    fun confirm(token: String): Boolean = live(confirmTokens.remove(token))?.also { it.emailVerified = true } != null

    /** Sets a new password through a reset token (once). */
    fun reset(token: String, password: String) {
        checkPassword(password)
        val user = live(resetTokens.remove(token)) ?: throw ApiError(HttpStatusCode.BadRequest, "AUTH_TOKEN_INVALID")
        user.passwordHash = hash(password)
    }

    @Synchronized
    fun newChallenge(email: String): Challenge {
        val address = normalEmail(email)
        if (userByEmail(address) == null) throw ApiError(HttpStatusCode.NotFound, "AUTH_CODE_ACCOUNT_MISSING")
        val now = clock.now()
        val last = challenges.values.filter { it.email == address }.maxByOrNull { it.issuedAt }
        if (last != null && last.issuedAt + CODE_RESEND_AFTER.toJavaDuration() > now) throw ApiError(HttpStatusCode.TooManyRequests, "AUTH_CODE_WAIT")
        val code = (random.nextInt(900_000) + 100_000).toString()
        return Challenge(UUID.randomUUID().toString(), address, code, now, now + CODE_TTL).also { challenges[it.id] = it }
    }

    /** The user of a challenge answered with its code; the challenge is spent. */
    @Synchronized
    fun verifyChallenge(challengeId: String, code: String): User {
        val challenge = challenges[challengeId]
        if (challenge == null || challenge.expiresAt <= clock.now() || challenge.code != code.trim()) {
            throw ApiError(HttpStatusCode.BadRequest, "AUTH_CODE_INVALID")
        }
        challenges.remove(challengeId)
        return userByEmail(challenge.email) ?: throw ApiError(HttpStatusCode.NotFound, "AUTH_CODE_ACCOUNT_MISSING")
    }

    private fun live(grant: Grant?): User? = grant?.takeIf { it.expiresAt > clock.now() }?.let { users[it.userId] }?.takeIf { it.active }

    private fun newToken(): String =
        ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    fun checkPassword(password: String) {
        if (password.length < 8) throw ApiError(HttpStatusCode.BadRequest, "VALIDATION_WEAK_PASSWORD")
    }

    fun hash(password: String, salt: ByteArray = ByteArray(16).also(random::nextBytes)): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ROUNDS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key)
    }

    private fun matches(password: String, stored: String): Boolean {
        val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
        return MessageDigest.isEqual(hash(password, salt).toByteArray(), stored.toByteArray())
    }

    private companion object {
        const val PBKDF2_ROUNDS = 10_000
        val LINK_TTL = 24.hours.toJavaDuration()
        val CODE_TTL = 10.minutes.toJavaDuration()
    }
}

fun invalid() = ApiError(HttpStatusCode.BadRequest, "VALIDATION_ERROR")

/** How long a new login code must wait after the last one sent to the same e-mail. */
val CODE_RESEND_AFTER = 60.seconds
