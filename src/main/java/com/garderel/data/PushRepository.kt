package com.garderel.data

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Жизненный цикл push-регистрации на сервере.
 *
 * Есть два пути регистрации:
 *  - [onTokenReceived] - токен пришёл, когда пользователь уже вошёл;
 *  - [syncAfterLogin] - пользователь вошёл, когда токен уже был.
 */
class PushRepository(
    private val api: GarderelApi,
    private val settings: Settings,
    private val platform: PushPlatform,
    private val appVersion: String?,
    private val logger: Logger,
    private val newUuid: () -> String,
    private val tokens: TokenStorage,
) {
    /** Последний полученный push-токен; null, пока токена нет. */
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token.asStateFlow()

    /**
     * Идентификатор установки. Создаётся при первом обращении и хранится
     * в настройках.
     */
    val installId: String
        get() = settings.getStringOrNull(KEY_INSTALL_ID) ?: newUuid().also {
            settings.putString(KEY_INSTALL_ID, it)
        }

    /** То, что уже зарегистрировано на сервере, чтобы не повторять запрос. */
    private var registered: Registered? = null
    private val changes = Mutex()

    /** Поколение входа и разрешение регистрации. См. [setSession]. */
    private val session = MutableStateFlow(RegistrationSession())

    /**
     * Запоминает сессию. Поколение не даёт старому значению перезаписать
     * более новое.
     */
    fun setSession(sessionId: Long, isAuthenticated: Boolean) {
        session.update {
            // Only a strictly greater id replaces the session, so a late call from an earlier
            // sign-in is ignored; the initial id is -1.
            if (sessionId <= it.id) it else RegistrationSession(sessionId, isAuthenticated)
        }
    }

    /**
     * Пришёл (или обновился) токен. Регистрируем его на сервере, только если
     * [authorized].
     */
    suspend fun onTokenReceived(token: String, authorized: Boolean) {
        // The token is kept even when not authorized, so that syncAfterLogin can register it
        // later.
        _token.value = token
        if (authorized) register(token)
    }

    /**
     * Пользователь только что вошёл. Токен мог прийти раньше - тогда
     * регистрируем его сейчас.
     */
    suspend fun syncAfterLogin() {
        _token.value?.let { register(it) }
    }

    /**
     * Снять привязку установки перед выходом. Ничего не делает, если пока
     * ждали блокировку, сменились пользователь или сессия.
     */
    suspend fun unregisterBeforeLogout() {
        // Owner and session are captured before waiting for the lock so that a change made in the
        // meantime can be detected.
        val ownerId = tokens.userId.value
        val sessionId = session.value.id
        changes.withLock {
            // Re-checked after taking the lock: if another user signed in or the session changed
            // while waiting, this logout must not remove that newer registration.
            if (tokens.userId.value != ownerId || session.value.id != sessionId) return
            runCatching { api.deletePushToken(installId) }.onFailure {
                // Пользователь всё равно выходит: ошибку только логируем.
                logger.w(TAG, it) { "Не удалось снять push-токен установки" }
            }
            // Cleared even when the request failed, so the next sign-in registers again.
            registered = null
        }
    }

    private suspend fun register(token: String) {
        changes.withLock {
            val ownerId = tokens.userId.value ?: return
            val current = session.value
            // Registration is skipped when setSession was called with isAuthenticated = false.
            if (!current.allowed) return
            val id = installId
            val target = Registered(ownerId, id, token, current.id)
            // The session id is part of the comparison, so the same token is sent again after a
            // new sign-in.
            if (registered == target) return

            val result = runCatching {
                api.registerPushToken(id, token, platform.wire, appVersion)
            }
            // Запоминаем результат, только если за время запроса не сменились
            // пользователь и сессия.
            if (result.isSuccess
                && tokens.userId.value == ownerId
                && session.value == current
            ) registered = target
            result.onFailure {
                logger.w(TAG, it) { "Не удалось зарегистрировать push-токен" }
            }
        }
    }

    /**
     * Кому отнесён токен, с какой установки и в какой сессии. Сессия входит
     * в сравнение: после нового входа регистрация повторяется.
     */
    private data class Registered(
        val owner: String,
        val installId: String,
        val token: String,
        val sessionId: Long,
    )

    private data class RegistrationSession(
        val id: Long = -1L,
        val allowed: Boolean = true,
    )

    private companion object {
        const val TAG = "Push"
        const val KEY_INSTALL_ID = "garderel.push.installId"
    }
}
